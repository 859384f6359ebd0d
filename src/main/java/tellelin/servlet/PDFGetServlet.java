/*
 * Fixes the file type to pdf, so FileGetServlet serves from the directory resolved at init and
 * ignores the suffix parameter.
 */
package tellelin.servlet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * PDF取得サーブレット
 */
public class PDFGetServlet extends FileGetServlet {
	private static final Log mLog = LogFactory.getLog(PDFGetServlet.class);

	/**
	 * 処理ファイル種別(nethome.xmlに定義された名称)設定
	 */
	@Override
	protected String configFileType() {
		return "pdf";
	}
}
