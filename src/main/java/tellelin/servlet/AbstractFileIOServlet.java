/*
 * Base for servlets that read or write files in a per-type output directory configured in an XML
 * tree. init loads the tree from the classpath into shared static state and records the context
 * root path. When the subclass names a file type, init also resolves that type's directory once.
 * GET and POST both go to the subclass's process, which can call createFileOutputDirName per
 * request and isValidFileName before touching disk.
 */
package tellelin.servlet;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.kitec.lib.dao.ObjectFolderDao;
import jp.kitec.lib.io.FileUtil;
import jp.kitec.lib.util.ObjectFolderUtil;
import jp.kitec.lib.util.StringUtil;
import jp.kitec.lib.util.tree.ObjectFolder;
import jp.kitec.lib.util.tree.ObjectNode;

import tellelin.util.NethomeXmlUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * CLIENTからのリクエストを解釈してファイルの入出力を行う
 * サーブレットの基底クラス。
 * 設定はnethome.xmlから読み込み、ファイル種別ごとの出力領域を決める。
 */
abstract public class AbstractFileIOServlet extends HttpServlet {
	private static final Log mLog = LogFactory.getLog(AbstractFileIOServlet.class);
	/**
	 * Static, so it is set by the first instance whose init reaches it and is then shared by every
	 * subclass instance.
	 */
	protected static String mContextRootRealDir; //servlet context root real path
	/**
	 * Stays null when configFileType returns null or empty; such subclasses resolve the directory
	 * per request instead.
	 */
	protected String mFileOutputDirName; //output file location
	/**
	 * Static and reassigned by every init, so all instances read the tree loaded last.
	 */
	protected static ObjectFolder mConfigFolder; //config tree

	/**
	 * subclass implements
	*/
	protected abstract String configFileType();

	public void init(ServletConfig config) {
		try {
			//初期化処理
			super.init(config);
			if (mContextRootRealDir == null) {
				mContextRootRealDir = getServletContext().getRealPath("");
			}

		} catch(Exception ex) {
			mLog.error("", ex);
		}

		//load config
		ObjectFolderDao dao = new ObjectFolderDao();
		// The config load sits outside the try, so it still runs if super.init or getRealPath
		// failed above.
		dao.setInput(getClass().getClassLoader().getResourceAsStream(NethomeXmlUtil.CONFIG_PATH));
		mConfigFolder = dao.load();

		//output dir
		String fileType = configFileType();
		if (!StringUtil.isEmpty(fileType)) {
			mFileOutputDirName = createFileOutputDirName(mConfigFolder, mContextRootRealDir, fileType);
		}
	}
	/**
	 * Uses the configured <fileType>/outputDir/value path only if that path already exists.
	 * Otherwise it falls back to WEB-INF/<fileType> under the context root and creates that single
	 * level with mkdir. For type pdf with no existing configured path, the result is the context
	 * root joined with WEB-INF/pdf.
	 */
	protected String createFileOutputDirName(ObjectFolder configFolder, String contextRootRealDir, String fileType) {
		String result = null;

		//config
		String outputDir = null;
		Collection<ObjectFolder> fileTypeFolders = ObjectFolderUtil.findChildFolders(configFolder, fileType);
		if (!fileTypeFolders.isEmpty()) {
			ObjectFolder fileTypeFolder = fileTypeFolders.iterator().next();
			Collection<ObjectFolder> outputDirFolders = ObjectFolderUtil.findChildFolders(fileTypeFolder, "outputDir");
			if (!outputDirFolders.isEmpty()) {
				ObjectFolder outputDirFolder = outputDirFolders.iterator().next();
				ObjectNode valueNode = outputDirFolder.findNode("value");
				outputDir = ObjectNode.getNodeString(valueNode);
			}
		}

		if (!StringUtil.isEmpty(outputDir)) {
			File file = new File(outputDir);
			if (file.exists()) {
				result = outputDir;
			}
		}

		//create if needed
		if (result == null) {
			String defaultFileOutputDir = FileUtil.concatPath(contextRootRealDir, "WEB-INF/" + fileType);
			File file = new File(defaultFileOutputDir);
			if (!file.exists()) {
				file.mkdir();
			}
			result = defaultFileOutputDir;
		}

		mLog.info("fileOutputDir[" + result + "]");
		return result;
	}

	/**
	 * get method
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException  {
		process(request, response);
	}

	/**
	 * post method
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException  {
		process(request, response);
	}

	/**
	 * サーバ処理を行う。
	 * subclass implements
	 */
	protected abstract void process(HttpServletRequest request, HttpServletResponse response);

	/**
	 * 不正なファイル名かチェックする。
	 */
	protected boolean isValidFileName(String name) {
		// These are substring checks, so "x..y.pdf" is rejected as well as "../a", along with any
		// name holding a backslash or the platform separator.
		if (name == null
				|| name.indexOf("..") >= 0
				|| name.indexOf("\\") >= 0
				|| name.indexOf(File.separator) >= 0) {
			return false;
		}
		return true;
	}

	/**
	 * 不正なファイル名での処理
	 */
	protected void processInvalidFileName(HttpServletRequest request, HttpServletResponse response) {
	}

}
