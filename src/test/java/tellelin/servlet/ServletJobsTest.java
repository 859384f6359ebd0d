package tellelin.servlet;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Each job through the real web.xml, in Jetty, over HTTP.
 */
public class ServletJobsTest {
	private static Server mServer;
	private static File mRoot;
	private static String mBase;

	@BeforeClass
	public static void start() throws Exception {
		// All tests share this root, and stop() does not delete it.
		mRoot = Files.createTempDirectory("nethome").toFile();
		// The PDF test's "format head" command draws this line, so finding the text Head in its
		// PDF shows the format file was read.
		write("WEB-INF/format/head.txt", "text 72 760 Head");
		// With the filters js and .css, a.js, b.css and deep/d.js match and c.txt does not, which
		// gives the three paths the library test expects.
		write("libjs/sub/a.js", "var a;");
		write("libjs/sub/b.css", "b{}");
		write("libjs/sub/c.txt", "c");
		write("libjs/sub/deep/d.js", "var d;");
		mServer = new Server(new InetSocketAddress("127.0.0.1", 0));
		WebAppContext context = new WebAppContext(mRoot.getPath(), "/");
		context.setDescriptor("src/main/webapp/WEB-INF/web.xml");
		// Classes are looked up in the test class path first, so the web app and the test use the
		// same servlet classes, TxtGetServlet included.
		context.setParentLoaderPriority(true);
		context.addServlet(TxtGetServlet.class, "/TxtGet/*");
		mServer.setHandler(context);
		mServer.start();
		mBase = "http://127.0.0.1:" + ((ServerConnector) mServer.getConnectors()[0]).getLocalPort();
	}

	/** a servlet of another file type, started on its first request */
	public static class TxtGetServlet extends FileGetServlet {
		/**
		 * Only the file type differs, so this servlet looks for txt files; the PDF test sends
		 * report.pdf through it and expects 500.
		 */
		@Override
		protected String configFileType() {
			return "txt";
		}
	}

	@AfterClass
	public static void stop() throws Exception {
		mServer.stop();
	}

	@Test
	public void checkPagesShowTheRequestUri() throws IOException {
		for (String path : new String[] { "/NethomeLibrary", "/PDFCreate", "/FileCreate" }) {
			// The request is sent without a body, as a GET. The ";<b>" path parameter must come
			// back HTML-escaped inside the page.
			assertTrue(new String(read(open(path + ";<b>", null))).contains("URI:" + path + ";&lt;b&gt;"));
		}
	}

	@Test
	public void libraryAnswersTheFilteredFiles() throws IOException {
		byte[] data = read(open("/NethomeLibrary", library("libjs", "sub")));
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		// Each entry is a UTF path, a cache flag, an int length and that many bytes; the flag is
		// true because the request sends cachefile 1.
		assertEquals(3, in.readInt());
		String[] paths = new String[3];
		for (int i = 0; i < 3; i++) {
			paths[i] = in.readUTF();
			assertTrue(in.readBoolean());
			in.skipBytes(in.readInt());
		}
		// The paths are relative to libdir and sorted by file, so deep/d.js comes after b.css.
		assertEquals(Arrays.asList("sub/a.js", "sub/b.css", "sub/deep/d.js"), Arrays.asList(paths));

		// The etc libdir and a subdir climbing out of libdir are both refused with 500, while an
		// empty body gets 200 with no bytes.
		assertEquals(500, open("/NethomeLibrary", library("etc", "")).getResponseCode());
		assertEquals(500, open("/NethomeLibrary", library("libjs", "../..")).getResponseCode());
		assertEquals(0, read(open("/NethomeLibrary", new byte[0])).length);
	}

	@Test
	public void pdfIsCreatedFetchedOnceAndRemoved() throws Exception {
		String id = new String(read(open("/PDFCreate",
				commandMap("COMMAND", "format head\ntext 72 720 Hello\npage\ntext 72 720 World"))));
		assertTrue(id.matches("[A-Za-z0-9]+"));
		File file = new File(mRoot, "WEB-INF/pdf/report_" + id + ".pdf");
		try (PDDocument doc = Loader.loadPDF(file)) {
			// The "page" command adds the second page; the format lines and Hello are drawn on the
			// first.
			assertEquals(2, doc.getNumberOfPages());
			assertTrue(new PDFTextStripper().getText(doc).contains("Head"));
		}

		assertEquals(500, open("/PDFGet/report.pdf", null).getResponseCode());
		assertEquals(500, open("/TxtGet/report.pdf", null).getResponseCode()); //another type's servlet starts
		HttpURLConnection con = open("/PDFGet/" + id + "/report.pdf", null);
		assertTrue(new String(read(con), StandardCharsets.ISO_8859_1).startsWith("%PDF"));
		assertEquals("application/pdf", con.getContentType());
		assertEquals("attachment; filename=report.pdf", con.getHeaderField("Content-Disposition"));
		// Waits at most 100 × 20 ms = 2 s for the servlet to delete the file after it has sent it.
		for (int i = 0; i < 100 && file.exists(); i++) {
			Thread.sleep(20); //removed after the answer is sent
		}
		assertFalse(file.exists());
		// A second fetch of the same id still gets status 200, but with no bytes.
		assertEquals(0, read(open("/PDFGet/" + id + "/report.pdf", null)).length); //closed before the failure
	}

	@Test
	public void compressedAnswerHasTheMarkerAndTheZippedId() throws IOException {
		byte[] data = read(open("/PDFCreate", commandMap("COMMAND", "text 1 1 x", "_compress", "1")));
		// The first four bytes are the marker N, H, Z and the flag 1; the rest is the
		// gzip-compressed id.
		assertArrayEquals(new byte[] { 'N', 'H', 'Z', 1 }, Arrays.copyOf(data, 4));
		String id = new String(new GZIPInputStream(new ByteArrayInputStream(data, 4, data.length - 4)).readAllBytes());
		assertTrue(new File(mRoot, "WEB-INF/pdf/report_" + id + ".pdf").exists());
	}

	@Test
	public void unknownCommandMakesNoFile() throws IOException {
		// Counts the files already there, since other tests may have left PDFs in this folder.
		int before = new File(mRoot, "WEB-INF/pdf").list().length;
		// The first line is valid, but the unknown "circle" line makes the whole request fail, and
		// no partial file is left.
		assertEquals(500, open("/PDFCreate", commandMap("COMMAND", "text 72 720 Hi\ncircle 1 2")).getResponseCode());
		assertEquals(before, new File(mRoot, "WEB-INF/pdf").list().length);
	}

	@Test
	public void textFileIsStoredAndFetchedTwice() throws IOException {
		String id = new String(read(open("/FileCreate", commandMap("suffix", "txt", "DATA", "plain text"))));
		assertTrue(new File(mRoot, "WEB-INF/txt/file_" + id + ".txt").exists());
		// Unlike a PDF, the stored text file survives a fetch, so it can be read twice.
		for (int i = 0; i < 2; i++) {
			HttpURLConnection con = open("/FileGet/" + id + "/file.txt?suffix=txt", null);
			assertEquals("plain text", new String(read(con)));
			assertEquals("text/plain;charset=utf-8", con.getContentType().replace(" ", "").toLowerCase());
			assertEquals("attachment; filename=file.txt", con.getHeaderField("Content-Disposition"));
		}
		// An id prefixed with "..", an empty id with the type format, and a suffix containing a
		// slash each get an empty answer.
		assertEquals(0, read(open("/FileGet/.." + id + "/file.txt?suffix=txt", null)).length);
		assertEquals(0, read(open("/FileGet//head.txt?suffix=format", null)).length); //not a type
		assertEquals(0, read(open("/FileCreate", commandMap("suffix", "format/new", "DATA", "x"))).length);
		assertFalse(new File(mRoot, "WEB-INF/format/new").exists());
	}

	private static void write(String path, String text) throws IOException {
		File file = new File(mRoot, path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private static byte[] library(String libdir, String subdir) {
		return ("<library><libdir>" + libdir + "</libdir><subdir>" + subdir
				+ "</subdir><filters>js,.css</filters><cachefile>1</cachefile></library>").getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * For ("COMMAND", "x") it writes 1, then 7 and the bytes of COMMAND, then 1 and the byte x.
	 */
	private static byte[] commandMap(String... keyValues) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream os = new DataOutputStream(bos);
		os.writeInt(keyValues.length / 2);
		for (String s : keyValues) {
			byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
			os.writeInt(bytes.length);
			os.write(bytes);
		}
		return bos.toByteArray();
	}

	private static HttpURLConnection open(String path, byte[] body) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(mBase + path).openConnection();
		// Without a body this stays a GET; setDoOutput makes HttpURLConnection send the body as a
		// POST.
		if (body != null) {
			con.setDoOutput(true);
			con.getOutputStream().write(body);
		}
		return con;
	}

	private static byte[] read(HttpURLConnection con) throws IOException {
		// Reading the status sends the request, so tests that expect an error call getResponseCode
		// directly instead of read.
		assertEquals(200, con.getResponseCode());
		return con.getInputStream().readAllBytes();
	}
}
