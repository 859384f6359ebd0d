/*
 * Answers a POST carrying a small XML tree with the packed contents of a library directory under
 * the web application root. doPost reads libdir, subdir, filters and cachefile from the root
 * folder. getFileSystem then checks that subdir stays inside the libdir directory, loads the
 * matching files into a FileSystem and returns its transfer bytes. GET only returns a diagnostic
 * page echoing the escaped URI.
 */
package tellelin.servlet;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.StringTokenizer;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.kitec.lib.io.AbstFile;
import jp.kitec.lib.io.FileSystem;
import jp.kitec.lib.io.FileSystemUtil;
import jp.kitec.lib.util.HttpIOUtil;
import jp.kitec.lib.util.tree.ObjectFolder;
import jp.kitec.lib.util.tree.ObjectNode;
import jp.kitec.lib.util.xml.XMLManager;

/**
 * 公開関数のライブラリを返す
*/
public class NethomeLibrary extends HttpServlet
{
    /**
     * Real path of the context root, set once in init; libdir is resolved beneath it.
     */
    private String mHomeDir;    //nethomeディレクトリ

    public void init(ServletConfig config) {
	try {
	    super.init(config);
	    mHomeDir = getServletContext().getRealPath("");
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    public void doGet(HttpServletRequest req, HttpServletResponse resp)
	throws IOException, ServletException
    {
	resp.setContentType("text/html; charset=UTF-8");
	PrintWriter out = resp.getWriter();
	out.println("<html>");
	out.println("<head><title>NethomeLibrary</title></head>");
	out.println("<body>");
	out.println("REQ URI:" + req.getRequestURI().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "<br>");
	out.println("</body>");
	out.println("</html>");
	out.flush();
    }

    protected void doPost(HttpServletRequest req, HttpServletResponse res)
	throws ServletException, IOException 
    {
	byte[] recData = HttpIOUtil.receiveBytes(req);
	byte[] retData = null;

	// An empty request body skips all parsing and sends null.
	if (recData != null) {
	    AbstFile af = new AbstFile(); //抽象ファイル
	    af.setData(recData);          //設定

	    XMLManager man = new XMLManager();
	    man.load(af);

	    //木を貰う xmlの木にあるレコード
	    //libdir  ベースのファイルドライブ
	    //subdir  ベースのファイルドライブ配下のSUBのディレクトリ
	    //filters 抽出する拡張子 ex) js,gif,bmp
	    ObjectFolder of = man.getTree(); //Rootの所

	    String[] filter = null; //filter string
	    String libdir = null, subdir = null;
	    boolean cacheFile = false;

	    ObjectNode on = of.getNode("libdir");
	    if (on != null) {
		Object o = on.getObject();
		if (o != null)
		    if (o instanceof String) libdir = (String) o;
		if (libdir == null
		    || !libdir.matches("^lib[a-zA-Z0-9]*$")) {
		    throw new IllegalArgumentException(libdir);
		}
	    }

	    on = of.getNode("subdir");
	    if (on != null) {
		Object o = on.getObject();
		if (o != null)
		    if (o instanceof String) subdir = (String) o;
	    }

	    on = of.getNode("filters");
	    if (on != null) {
		Object o = on.getObject();
		if (o != null)
		    if (o instanceof String) {
			String filtersString = o.toString();
			StringTokenizer st = new StringTokenizer(filtersString, ",");

			// Sized from countTokens before the loop, so each token fills one slot. Because a
			// leading dot is dropped, "js,.gif" becomes js and gif.
			filter = new String[st.countTokens()];  //ファイルフィルタ

			for(int count=0;st.hasMoreElements();) {
			    String ext = st.nextToken();

			    //check the extension name
			    if (ext.startsWith(".")) ext = ext.substring(1);
			    filter[count++] = ext;
			}
		    }
	    }

	    //キャッシュファイルの指定
	    on = of.getNode("cachefile");
	    if (on != null) {
		Object o = on.getObject();
		if (o != null)
		    if (o instanceof String)
			try {
			    // Any nonzero integer enables caching; text that is not a number leaves it off.
			    cacheFile = Integer.valueOf((String) o).intValue() != 0;
			} catch (NumberFormatException e) {
			    cacheFile = false;
			    // 数値に変換できない場合、単に無視します
			}
	    }
	    retData = getFileSystem(libdir, subdir, filter, cacheFile);
	}

	HttpIOUtil.sendBytes(res, retData);

	retData = null;
    }

    /**
     * <pre>
     * メソッド名: getFileSystem
     * 機能概要  : ファイルリストを返す
     *             指定ファイルタイプのデータをできるだけすべて収める。
     * </pre>
     * @param libdir ベースとなるディレクトリの名前
     * @param ext フィルタ対象とする拡張子配列("*":すべてを意味する)
     * @return ファイルシステムのデータ
     */
    private byte[] getFileSystem(String libdir, String file, String[] ext, boolean cachefile) {
	//パス生成
	String baseDir = mHomeDir + "/" + libdir;
	// subdir must resolve inside baseDir; otherwise the request fails with
	// IllegalArgumentException before any file is read.
	if (!isWithinDir(baseDir, file)) {
	    throw new IllegalArgumentException(file);
	}

	// ファイルをロードしてデータを取得
	FileSystem fs = new FileSystem();
	FileSystemUtil.addFileSystem(fs, baseDir, file, cachefile, ext);

	// The bytes are taken before releaseFileSystem is called.
	byte[] data = fs.getTransData();

	fs.releaseFileSystem();
	fs = null;

	return data;
    }

    /**
     * Compares canonical paths, so .. segments are resolved first. With base /h/lib1, sub ../x
     * resolves to /h/x and is refused, and the separator suffix also refuses /h/lib10 against
     * /h/lib1. A null or empty sub means the base itself, and an IOException counts as outside.
     */
    private static boolean isWithinDir(String baseDir, String sub) {
	if (sub == null || sub.length() == 0) return true;
	try {
	    String base = new File(baseDir).getCanonicalPath();
	    String target = new File(baseDir, sub).getCanonicalPath();
	    return target.equals(base) || target.startsWith(base + File.separator);
	} catch (IOException e) {
	    return false;
	}
    }
}
