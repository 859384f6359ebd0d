/*
 * Streams a previously created file back to the client and may delete it afterwards. process
 * parses the path info into prefix, seed and suffix, then rebuilds the on-disk name and a seedless
 * header name. It resolves the type's directory and sets content type and headers from the
 * download/response config that matches the User-Agent. Finally it copies the file into the
 * response and runs remove. Headers are set before any body bytes are written, and removal comes
 * only after the copy.
 */
package tellelin.servlet;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.kitec.lib.io.FileIOUtil;
import jp.kitec.lib.util.ObjectFolderUtil;
import jp.kitec.lib.util.StringUtil;
import jp.kitec.lib.util.UniqueNameUtil;
import jp.kitec.lib.util.tree.ObjectFolder;

import tellelin.util.NethomeXmlUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * FILE取得サーブレット
 */
public class FileGetServlet extends AbstractFileIOServlet {
	private static final Log mLog = LogFactory.getLog(FileGetServlet.class);

	/**
	 * 処理ファイル種別(nethome.xmlに定義された名称)設定
	 */
	@Override
	protected String configFileType() {
		//file type is taken from the request
		return null;
	}

	/**
	 * サーバ処理を行う。
	 */
	protected void process(HttpServletRequest request, HttpServletResponse response) {
		//path parse
		Object[] paths = parsePath(request);

		//about file name
		String fileName = createFileName(request, paths);
		// Rejects names carrying .., a backslash or the path separator before any directory is
		// resolved.
		if (!isValidFileName(fileName)) {
			processInvalidFileName(request, response);
			return;
		}

		//get from config
		String fileType = null;
		String fileOutputDirName = null;
		if (StringUtil.isEmpty(configFileType())) {
			// With this class's null configFileType, the type comes from the query parameter
			// suffix with all dots removed, so suffix=.pdf selects type pdf. PDFGetServlet takes
			// the else branch instead.
			fileType = request.getParameter("suffix");
			fileType = StringUtil.emptyToZeroString(fileType).replaceAll("\\.", "");
			if (ObjectFolderUtil.findChildFolders(mConfigFolder, 1, fileType).isEmpty()) {
				processInvalidFileName(request, response);
				return;
			}
			fileOutputDirName = createFileOutputDirName(mConfigFolder, mContextRootRealDir, fileType);
		} else {
			fileType = configFileType();
			fileType = StringUtil.emptyToZeroString(fileType).replaceFirst("\\.", "");
			fileOutputDirName = mFileOutputDirName;
		}

		//header
		String headerFileName = createHeaderFileName(request, paths);
		// Must run before outputFile, since headers cannot change once the body starts streaming.
		settingResponseHeader(request, response, headerFileName, fileType);

		//file path
		String filePath = fileOutputDirName + "/" + fileName;
		mLog.info("filePath["+filePath+"]");

		//send the file data
		outputFile(response, filePath);

		//if necessary remove the file
		if (!StringUtil.isEmpty(fileName)) {
			// Runs after the stream has been closed, so the file is deleted only once its bytes
			// have been written.
			remove(fileName, fileOutputDirName, fileType);
		}
	}

	/**
	 * パスファイル名情報を得る。
	 */
	protected String createFileName(HttpServletRequest request, Object[] paths) {
		// paths comes from parsePath: index 0 is the prefix, 1 the seed, 2 the suffix including
		// its leading dot.
		String prefix = (String)paths[0];
		String seed = (String)paths[1];
		String suffix = (String)paths[2];
		return UniqueNameUtil.createUniqueName(prefix, null, seed, suffix);
	}
	protected String createHeaderFileName(HttpServletRequest request, Object[] paths) {
		String prefix = (String)paths[0];
		String suffix = (String)paths[2];
		// Same as createFileName without the seed, giving the name passed to the response header.
		return UniqueNameUtil.createUniqueName(prefix, null, null, suffix);
	}

	/**
	 * パスファイル名情報を得る。
	 * ex /1223/test_a.uid.pdf
	 */
	protected Object[] parsePath(HttpServletRequest request) {
		String path = null;
		try {
			path = request.getPathInfo();
			// A leading slash yields an empty first element, so "/1223/test_a.uid.pdf" splits into
			// "", "1223" and "test_a.uid.pdf". The first dot splits the name, giving prefix
			// test_a, seed 1223 and suffix .uid.pdf. Any other element count, a null path info or
			// a name with no dot ends in IllegalStateException.
			String[] paths = path.split("/");
			if (paths.length == 3) {
				String fileName = paths[2];
				int suffixStartIdx = fileName.indexOf('.');
				Object[] result = new Object[4];
				result[0] = fileName.substring(0, suffixStartIdx);
				result[1] = paths[1];
				result[2] = fileName.substring(suffixStartIdx);
				return result;
			}
			throw new RuntimeException();
		} catch(Exception ex) {
			throw new IllegalStateException("path parse failure. path["+path+"]");
		}
	}

	/**
	 * Leaves the response untouched when the type or its download folder is missing. It throws
	 * when download exists but no response entry matches the User-Agent. The first matching entry
	 * wins, so config order decides between overlapping patterns.
	 */
	protected void settingResponseHeader(HttpServletRequest request, HttpServletResponse response, String fileName, String fileType) {
		String userAgent = request.getHeader("User-Agent");
		mLog.info("User-Agent["+userAgent+"] fileType["+fileType+"]");
		Collection<ObjectFolder> fileTypeFolders = ObjectFolderUtil.findChildFolders(mConfigFolder, fileType);
		if (fileTypeFolders.isEmpty()) {
			return;
		}
		ObjectFolder fileTypeFolder = fileTypeFolders.iterator().next();
		Collection<ObjectFolder> downloadFolders = ObjectFolderUtil.findChildFolders(fileTypeFolder, "download");
		if (downloadFolders.isEmpty()) {
			return;
		}
		ObjectFolder downloadFolder = downloadFolders.iterator().next();

		//matching response
		ObjectFolder matchedResponseFolder = null;
		Collection<ObjectFolder> responseFolders = ObjectFolderUtil.findChildFolders(downloadFolder, "response");
		for (ObjectFolder responseFolder : responseFolders) {
			if (NethomeXmlUtil.matchUserAgent(responseFolder, userAgent)) {
				matchedResponseFolder = responseFolder;
				break;
			}
		}
		if (matchedResponseFolder == null) {
			throw new IllegalStateException(userAgent + "'s response not found.");
		}

		//settings
		NethomeXmlUtil.settingContentType(matchedResponseFolder, response);
		NethomeXmlUtil.settingHeader(matchedResponseFolder, response, fileName);
	}

	/**
	 * ファイルを出力する
	 */
	protected void outputFile(HttpServletResponse res, String filePath) {
		ServletOutputStream outputStream = null;
		try {
			File file = new File(filePath);
			outputStream = res.getOutputStream();
			// An IOException is rethrown unchecked, and the stream is closed in finally on both
			// paths.
			FileIOUtil.read(file, outputStream);
		} catch(IOException ex) {
			throw new RuntimeException(ex);
		} finally {
			FileIOUtil.close(outputStream);
		}
	}

	/**
	 * ファイルの削除
	 */
	protected void remove(String fileName, String outputDir, String fileType) {
		//get
		Collection<ObjectFolder> fileTypeFolders = ObjectFolderUtil.findChildFolders(mConfigFolder, fileType);
		if (fileTypeFolders.isEmpty()) {
			return;
		}
		ObjectFolder fileTypeFolder = fileTypeFolders.iterator().next();
		Collection<ObjectFolder> downloadFolders = ObjectFolderUtil.findChildFolders(fileTypeFolder, "download");
		if (downloadFolders.isEmpty()) {
			return;
		}
		ObjectFolder downloadFolder = downloadFolders.iterator().next();
		// Deletion happens only when some afterAction folder under the type's download config
		// passes matchRemove; a missing type or download folder keeps the file.
		boolean remove = false;
		Collection<ObjectFolder> afterActionFolders = ObjectFolderUtil.findChildFolders(downloadFolder, "afterAction");
		for (ObjectFolder afterActionFolder : afterActionFolders) {
			if (NethomeXmlUtil.matchRemove(afterActionFolder)) {
				remove = true;
				break;
			}
		}
		if (!remove) {
			return;
		}

		//delete
		try {
			File file = new File(outputDir, fileName);
			// Any exception here is logged and swallowed, so the already sent download is not
			// affected.
			file.delete();
			mLog.info("remove outputDir["+outputDir+"] fileName["+fileName+"]");
		} catch (Exception ex) {
			//ignore
			mLog.info("", ex);
		}
	}
}
