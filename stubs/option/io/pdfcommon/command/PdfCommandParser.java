// Stand-in for the outside library's PDF command parser; PDFBox does the drawing.
// COMMAND (UTF-8) holds one command a line: "text X Y WORDS" (Helvetica 12 at X,Y points from
// the page's lower left), "page" (a new page) and "format NAME" (the lines of a format file).
package option.io.pdfcommon.command;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;

public class PdfCommandParser {
	private static final Map<String, List<String>> mFormats = new ConcurrentHashMap<String, List<String>>();
	private final Map<String, byte[]> mCommandData;
	private final String mInputDir;
	private final String mOutputDir;
	private final String mFileName;

	/** reads each file in rootDir/WEB-INF/format/ as the format named by its file name without extension */
	public static void loadFormat(File rootDir, String encoding) {
		File[] files = new File(rootDir, "WEB-INF/format").listFiles(File::isFile);
		if (files == null) {
			return;
		}
		for (File file : files) {
			String name = file.getName().replaceFirst("\\.[^.]*$", "");
			try {
				mFormats.put(name, Files.readAllLines(file.toPath(), Charset.forName(encoding)));
			} catch (IOException ex) {
				throw new IllegalStateException(ex);
			}
		}
	}

	public PdfCommandParser(Map<String, byte[]> commandData, String inputDir, String outputDir, Object unused, String fileName) {
		mCommandData = commandData;
		mInputDir = inputDir;
		mOutputDir = outputDir;
		mFileName = fileName;
	}

	/** writes outputDir/fileName; its path, or null for no COMMAND, a bad line or an unknown format */
	public String createPdf() {
		byte[] command = mCommandData.get("COMMAND");
		if (command == null) {
			return null;
		}
		try (PDDocument doc = new PDDocument()) {
			doc.addPage(new PDPage());
			if (!run(doc, List.of(new String(command, StandardCharsets.UTF_8).split("\\r?\\n")))) {
				return null;
			}
			File file = new File(mOutputDir, mFileName);
			doc.save(file);
			return file.getPath();
		} catch (IOException ex) {
			throw new IllegalStateException(ex);
		}
	}

	private boolean run(PDDocument doc, List<String> lines) throws IOException {
		for (String line : lines) {
			String[] words = line.trim().split("\\s+", 4);
			if (words[0].isEmpty()) {
				continue;
			} else if (words[0].equals("page") && words.length == 1) {
				doc.addPage(new PDPage());
			} else if (words[0].equals("format") && words.length == 2) {
				if (mFormats.isEmpty()) {
					loadFormat(new File(mInputDir), "UTF-8");
				}
				List<String> format = mFormats.get(words[1]);
				if (format == null || !run(doc, format)) {
					return false;
				}
			} else if (words[0].equals("text") && words.length == 4) {
				float x, y;
				try {
					x = Float.parseFloat(words[1]);
					y = Float.parseFloat(words[2]);
				} catch (NumberFormatException ex) {
					return false;
				}
				PDPage page = doc.getPage(doc.getNumberOfPages() - 1);
				try (PDPageContentStream cs = new PDPageContentStream(doc, page, PDPageContentStream.AppendMode.APPEND, true)) {
					cs.beginText();
					cs.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 12);
					cs.newLineAtOffset(x, y);
					cs.showText(words[3]);
					cs.endText();
				}
			} else {
				return false;
			}
		}
		return true;
	}
}
