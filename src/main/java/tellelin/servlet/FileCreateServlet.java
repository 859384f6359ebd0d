/*
 * Receives a binary command map from the client, writes a file from its DATA entry under a
 * server-generated name, and answers with the client-facing name. process decodes the map with
 * extractCommandData and takes the file type either from the map's suffix entry or from
 * configFileType. It then builds the name pair from that type's name config and checks both names
 * with isValidFileName. Only then does it call createFile, which subclasses override. The reply is
 * compressed when the map asks for it.
 */
package tellelin.servlet;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.kitec.lib.io.FileIOUtil;
import jp.kitec.lib.util.CompressData;
import jp.kitec.lib.util.HttpIOUtil;
import jp.kitec.lib.util.ObjectFolderUtil;
import jp.kitec.lib.util.StringUtil;
import jp.kitec.lib.util.UniqueNameUtil;
import jp.kitec.lib.util.tree.ObjectFolder;
import jp.kitec.lib.util.tree.ObjectNode;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * CLIENTから受信したデータを元にファイルを作成し、
 * 作成したファイルのCLIENT向けの名前を返す。
 */
public class FileCreateServlet extends AbstractFileIOServlet {
	private static final Log mLog = LogFactory.getLog(FileCreateServlet.class);
	private Charset charsetUTF8 = Charset.forName("UTF-8");

	/**
	 * 処理ファイル種別(nethome.xmlに定義された名称)設定
	 */
	@Override
	protected String configFileType() {
		//file type is taken from the command data
		return null;
	}

	/**
	 * get method
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException  {

		PrintWriter out = null;
		// This overrides the base doGet, so GET requests get this check page and never reach
		// process.
		response.setContentType("text/html; charset=UTF-8");
		out = response.getWriter();
		// Escaping & first keeps the entities added afterwards from being escaped again, so "<"
		// becomes "&lt;" rather than "&amp;lt;".
		out.println("<html><head><title>CHECK</title></head>"
				+ "<body>" + "REQ_ URI:" + request.getRequestURI().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				+ "<br>" + "</body></html>");
		out.flush();
	}

	/**
	 * ファイルをCLIENTから受信するときの処理
	 */
	protected void process(HttpServletRequest request, HttpServletResponse response) {
		byte[] receiveData = HttpIOUtil.receiveBytes(request);
		byte[] sendData = null;

		Map<String, byte[]> commandData = extractCommandData(receiveData);
		if (commandData != null) {
			String fileType = null;
			String fileOutputDirName = null;
			// This class returns null here, so the type comes from the map. Subclasses such as
			// PDFCreateServlet return a fixed type and use the directory resolved at init.
			if (StringUtil.isEmpty(configFileType())) {
				fileType = getValue(commandData, "suffix");
				// All dots are stripped, so an entry ".pdf" selects config type pdf, which must
				// then exist in the config tree.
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

			FilenamePair fileName = createFileName(fileType, commandData);
			if (fileName == null || !isValidFileName(fileName.servername) || !isValidFileName(fileName.clientname)) {
				processInvalidFileName(request, response);
				return;
			}
			createFile(commandData, fileName.servername, mContextRootRealDir, fileOutputDirName);
			sendData = fileName.clientname.getBytes(charsetUTF8);
		}

		// With no decodable map, sendData stays null and no compression is applied.
		String strCompress = (commandData != null) ? getValue(commandData, "_compress") : null;
		// Only the exact value "1" turns compression on, and the same flag is passed as both
		// compress and magic to sendBytes.
		boolean compress = "1".equals(strCompress);
		boolean magic = compress;
		if (compress) {
			sendData = CompressData.compress(sendData);
		}
		HttpIOUtil.sendBytes(response, sendData, compress, magic);
	}

	/**
	 * Reads big-endian ints through DataInputStream: an entry count, then per entry a
	 * length-prefixed UTF-8 key and a length-prefixed value. For example 00000001, 00000004
	 * "DATA", 00000003 and three bytes yield one DATA entry of three bytes. A short read makes the
	 * whole map null rather than partial, and a null body also gives null.
	 */
	protected Map<String, byte[]> extractCommandData(byte[] receiveData) {
		Map<String, byte[]> commandData = null;

		if (receiveData != null) {
			try {
				commandData = new HashMap<String, byte[]>(); //command data

				ByteArrayInputStream bis = new ByteArrayInputStream(receiveData);
				DataInputStream is = new DataInputStream(bis);

				int mapSize = is.readInt();
				for(int i=0;i<mapSize;i++){
					String key = readString(is);
					int size = is.readInt();
					byte[] data = new byte[size];
					// A single read on the in-memory stream comes up short only when the buffer
					// runs out, which the check below turns into an error.
					int l = is.read(data);

					//check length
					if (l != size) {
						throw new IOException("length mismatch " + size + "/" + l);
					}

					commandData.put(key, data);
				}
			} catch (IOException ex) {
				mLog.error(ex);
				commandData = null;
			}
		}
		mLog.debug("commandData[" + commandData + "]");
		return commandData;
	}

	protected String readString(DataInputStream is) throws IOException {
		int length = is.readInt();
		byte[] bytes = new byte[length];
		int l = is.read(bytes);

		//check length
		if (l != length) {
			throw new IOException("length mismatch " + length + "/" + l);
		}

		return new String(bytes, charsetUTF8);
	}

	/**
	 * Looks up <fileType>/name and its prefix and suffix nodes, returning null when either folder
	 * is missing; process treats that as an invalid name. The first name of the pair is the
	 * on-disk name, the second is what the client gets back.
	 */
	protected FilenamePair createFileName(String fileType, Map<String, byte[]> commandData) {
		Collection<ObjectFolder> fileTypeFolders = ObjectFolderUtil.findChildFolders(mConfigFolder, fileType);
		if (fileTypeFolders.isEmpty()) {
			return null;
		}
		ObjectFolder fileTypeFolder = fileTypeFolders.iterator().next();
		Collection<ObjectFolder> configFolders = ObjectFolderUtil.findChildFolders(fileTypeFolder, "name");
		if (configFolders.isEmpty()) {
			return null;
		}
		ObjectFolder configFolder = configFolders.iterator().next();
		String prefix = ObjectNode.getNodeString(configFolder.findNode("prefix"));
		String suffix = ObjectNode.getNodeString(configFolder.findNode("suffix"));

		UniqueNameUtil.UniqueNameInfo uniqueNameInfo = UniqueNameUtil.createUniqueNameInfo(prefix, suffix);
		return new FilenamePair(
					UniqueNameUtil.createUniqueName(uniqueNameInfo),
					UniqueNameUtil.createRequestName(uniqueNameInfo));
	}

	protected String getValue(Map<String, byte[]> commandData, String key) {
		byte[] bytes = commandData.get(key);
		if (bytes == null) {
			return null;
		}
		// Decodes with the platform default charset, unlike readString, which uses UTF-8.
		return new String(bytes);
	}

	/**
	 * ファイル作成処理
	 */
	protected void createFile(Map<String, byte[]> commandData, String fileName, String inputDir, String outputDir) {
		//変数セット
		byte[] data = commandData.get("DATA");
		// A map without DATA ends the request with an exception instead of writing an empty file.
		if (data == null) {
			//データが少し変だ。
			throw new IllegalArgumentException("DATA");
		}
		File file = new File(outputDir, fileName);
		FileIOUtil.bytesToFile(file, data);
	}

	/**
	 * Holds the on-disk name and the name returned to the client; both must pass isValidFileName
	 * before createFile runs.
	 */
	public static class FilenamePair {
		public String servername;
		public String clientname;
		public FilenamePair(String servername, String clientname) {
			this.servername = servername;
			this.clientname = clientname;
		}
	}
}
