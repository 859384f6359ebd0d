/*
 * Creates PDF files through PdfCommandParser from the decoded command map. The file type is fixed
 * to pdf, so FileCreateServlet uses the output directory resolved at init. init also reads
 * pdf/format preload (default true) and encoding (default UTF-8). When preload is on, it loads the
 * format definitions from the context root before any request.
 */
package tellelin.servlet;

import java.io.File;
import java.util.Collection;
import java.util.Map;

import javax.servlet.ServletConfig;

import jp.kitec.lib.util.ObjectFolderUtil;
import jp.kitec.lib.util.tree.ObjectFolder;
import jp.kitec.lib.util.tree.ObjectNode;

import option.io.pdfcommon.command.PdfCommandParser;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * PDFをCOMMAND経由で生成する
 */
public class PDFCreateServlet extends FileCreateServlet {
	private static final Log mLog = LogFactory.getLog(PDFCreateServlet.class);

	/**
	 * 処理ファイル種別(nethome.xmlに定義された名称)設定
	 */
	@Override
	protected String configFileType() {
		return "pdf";
	}

	/**
	 * explicitly load format file
	 */
	@Override
	public void init(ServletConfig config) {
		// super.init must run first, since it loads mConfigFolder and sets mContextRootRealDir,
		// both used below.
		super.init(config);

		//load config
		Collection<ObjectFolder> fileTypeFolders = ObjectFolderUtil.findChildFolders(mConfigFolder, "pdf");
		if (fileTypeFolders.isEmpty()) {
			return;
		}
		ObjectFolder fileTypeFolder = fileTypeFolders.iterator().next();
		Collection<ObjectFolder> configFolders = ObjectFolderUtil.findChildFolders(fileTypeFolder, "format");
		boolean preload = true;
		String encoding = "UTF-8";
		if (configFolders.size() > 0) {
			ObjectFolder configFolder = configFolders.iterator().next();
			ObjectNode preloadNode = ObjectFolderUtil.findChildNode(configFolder, "preload");
			if (preloadNode != null) {
				preload = preloadNode.getBool();
			}
			ObjectNode encodingNode = ObjectFolderUtil.findChildNode(configFolder, "encoding");
			if (encodingNode != null) {
				encoding = encodingNode.getString();
			}
		}
		if (preload) {
			PdfCommandParser.loadFormat(new File(mContextRootRealDir), encoding);
		}
	}

	/**
	 * ファイル作成処理
	 */
	@Override
	protected synchronized void createFile(Map<String, byte[]> commandData, String fileName, String inputDir, String outputDir) {
		// Synchronized on the servlet instance, so PDF generation runs one request at a time.
		// inputDir is the context root passed by process, and a null result from createPdf becomes
		// a RuntimeException.
		String result = new PdfCommandParser(commandData, inputDir, outputDir, null, fileName).createPdf();
		if (result == null) {
			throw new RuntimeException("pdf creation failed");
		}
	}
}
