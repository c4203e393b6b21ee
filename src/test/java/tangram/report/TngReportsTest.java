/*
 * JUnit tests driving TngReports and the locator against a reports folder that setUp builds once
 * in a temporary folder and all tests share. Each test works under its own report id and closes
 * it, so tests do not see one another's reports. The example report, its logo, params.properties
 * and people.csv are read from example/ relative to the working directory. The print test expects
 * a PostScript file named after the printer in java.io.tmpdir, as the stub print service lookup
 * writes.
 */
package tangram.report;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.rules.TemporaryFolder;

import com.lowagie.text.pdf.PdfReader;

import tangram.library.TngConnection;
import tangram.swing.panel.TngProgressableWorker;

public class TngReportsTest {

	/**
	 * Created before setUp runs and deleted after the last test.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	static File dir, custom, jrxml, zip;
	/**
	 * Read when the class initializes; read wraps an I/O failure in a RuntimeException, so a
	 * missing example file fails the whole class.
	 */
	static final byte[] REPORT = read("example/reports/tngpeople.jrxml");
	static final String PARAMS = "example/params.properties", CSV = "example/people.csv";

	// dir: tngpeople.jrxml, logo.png, a.txt, reports.zip (tngpeople.jrxml, z.txt) and
	// custom/ (tngbad.jrxml, a.txt)
	@BeforeClass
	public static void setUp() throws Exception {
		dir = tmp.newFolder("reports");
		custom = new File(dir, "custom");
		custom.mkdir();
		jrxml = write(new File(dir, "tngpeople.jrxml"), REPORT);
		write(new File(dir, "logo.png"), read("example/reports/logo.png"));
		write(new File(dir, "a.txt"), new byte[0]);
		write(new File(custom, "a.txt"), new byte[0]);
		// Not valid XML, so listing must still show it with a fallback title.
		write(new File(custom, "tngbad.jrxml"), "<bad".getBytes());
		// Does not start with the prefix, so listReports must leave it out.
		write(new File(dir, "other.jrxml"), REPORT);
		zip = new File(dir, "reports.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			// Both entries hold the report bytes; z.txt is a resource found nowhere but the zip.
			for (String name : new String[] { "tngpeople.jrxml", "z.txt" }) {
				out.putNextEntry(new ZipEntry(name));
				out.write(REPORT);
			}
		}
	}

	static byte[] read(String file) {
		try {
			return Files.readAllBytes(new File(file).toPath());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static File write(File file, byte[] data) throws Exception {
		Files.write(file.toPath(), data);
		return file;
	}

	static String message(ThrowingRunnable call) {
		// Returns the message of the exception the call must throw; the tests compare exact user
		// texts.
		return assertThrows(Exception.class, call).getMessage();
	}

	// An id lives from create to close, and other calls on an unknown id throw
	@Test
	public void idsAndOrderOfCalls() throws Exception {
		// Closing an id that was never created does not throw.
		TngReports.close("none");
		assertEquals("Tlačová zostava pre ID none nebola vytvorená",
				message(() -> TngReports.getTitle("none")));
		TngReports.create("ids");
		assertEquals("Tlačová zostava ids už existuje", message(() -> TngReports.create("ids")));
		assertEquals("Tlačová zostava nie je načítaná", message(() -> TngReports.getParams("ids")));
		TngReports.load("ids", jrxml.getPath(), "sk", new ArrayList<>());
		// A loaded but unfilled report refuses page queries.
		assertEquals("Tlačová zostava nie je naplnená", message(() -> TngReports.getPages("ids")));
		TngReports.close("ids");
		// After close the same id can be created again.
		TngReports.create("ids");
		TngReports.close("ids");
	}

	// reports.zip, the reports directory and custom/ listed by prefix, sorted
	@Test
	public void listReports() throws Exception {
		// The prefix "TNG" still lists the tngpeople files, while other.jrxml and z.txt are left
		// out, giving 3.
		List<TngReportFile> files = TngReports.getFiles("TNG", dir.getPath(), "en");
		assertEquals(3, files.size());
		// The zip entry sorts first; its location joins the zip path and the entry with "?".
		assertEquals(zip.getAbsolutePath() + "?tngpeople.jrxml", files.get(0).getFileXJrxml());
		assertEquals("People", files.get(0).getTitle());
		assertEquals("sk,en", files.get(0).getLangsAsString());
		assertEquals(jrxml.getAbsolutePath(), files.get(1).getFileXJrxml());
		// The unreadable tngbad.jrxml sorts last with key ZZZ and its file name as title.
		assertEquals("ZZZ", files.get(2).getKeyOrder());
		assertEquals("tngbad.jrxml", files.get(2).getTitle());
		TngReportFile found = TngReportFile.findReport(files, jrxml.getAbsolutePath());
		assertSame(files.get(1), found);
		assertEquals("tngpeople", found.getJrxmlName());
		assertEquals("Nezadaný prefix JRXML súborov", message(() -> TngReports.getFiles("", "x", "sk")));
		assertEquals("Nezadaný adresár pre JRXML súbory", message(() -> TngReports.getFiles("t", "", "sk")));
		assertEquals("Adresár pre JRXML súbory nie neexistuje",
				message(() -> TngReports.getFiles("t", "nie", "sk")));
	}

	// custom/ first, then the reports directory, then reports.zip
	@Test
	public void locateResources() throws Exception {
		TngReportFileLocator byZip = TngReportFileLocator.openByZip(zip);
		// a.txt is in custom/ and the reports folder; custom/ wins.
		assertEquals(new File(custom, "a.txt"), byZip.findFile("a.txt"));
		// tngpeople.jrxml is in the folder and the zip; the folder wins.
		assertEquals(new File(dir, "tngpeople.jrxml"), byZip.findFile("tngpeople.jrxml"));
		// A file only in the zip becomes a jar: URL expression.
		assertEquals("new URL(\"jar:file:" + zip.getPath() + "!/z.txt\")",
				byZip.findFileUrlJavaCreate("z.txt"));
		// A miss lists every place searched, in search order.
		assertEquals("Nenájdený súbor x, hľadalo sa v " + custom + "; " + dir + "; " + zip,
				message(() -> byZip.findFile("x")));
		byZip.closeSafe();
		// Opened on a file in custom/, the locator still finds logo.png in the parent reports
		// folder.
		TngReportFileLocator byFile = TngReportFileLocator.openByFile(new File(custom, "tngbad.jrxml"));
		assertEquals("new URL(\"file:" + new File(dir, "logo.png") + "\")",
				byFile.findFileUrlJavaCreate("logo.png"));
		byFile.closeSafe();
	}

	@Test
	public void loadFileAndZipEntry() throws Exception {
		List<String> warnings = new ArrayList<>();
		TngReports.create("load");
		TngReports.load("load", jrxml.getPath(), "en", warnings);
		assertEquals("People", TngReports.getTitle("load"));
		assertEquals(Arrays.asList("YEAR"), TngReports.getParams("load"));
		assertEquals(Arrays.asList("NAME", "CITY"), TngReports.getFields("load"));
		// en is among the report's languages, so no warning; the same list is reused below.
		assertEquals(Arrays.asList(), warnings);
		// Reloading under the same id replaces the report; "de" is not declared, so one warning is
		// added and the default title is used.
		TngReports.load("load", zip.getPath() + "?tngpeople.jrxml", "de", warnings);
		assertEquals("Ľudia", TngReports.getTitle("load"));
		assertEquals(Arrays.asList("Zostava Ľudia nemá jazyk de"), warnings);
		TngReports.close("load");
	}

	// The parameter and the rows reach the XLS, progress reaches the worker
	@Test
	public void fillFromFilesAndExportXls() throws Exception {
		List<String> progress = new ArrayList<>();
		TngReports.create("files");
		TngReports.load("files", jrxml.getPath(), "sk", new ArrayList<>());
		// progress::add fits TngProgressable as a method reference.
		TngReports.fill("files", PARAMS, CSV, progress::add);
		// The CSV fills 2 pages, the last reported after the fill ends.
		assertEquals(Arrays.asList("Strana 1", "Strana 2"), progress);
		File xls = new File(dir, "p.xls");
		TngReports.exportToXls("files", xls.getPath(), null);
		try (HSSFWorkbook book = new HSSFWorkbook(new FileInputStream(xls))) {
			HSSFSheet sheet = book.getSheetAt(0);
			// Row and column positions follow the example report's layout.
			assertEquals("Rok 2026", sheet.getRow(1).getCell(3).getStringCellValue());
			assertEquals("Mária", sheet.getRow(5).getCell(1).getStringCellValue());
			assertEquals("Košice", sheet.getRow(10).getCell(4).getStringCellValue());
		}
		TngReports.close("files");
	}

	// The report's own query gives 5 rows on 3 pages, the forced select 1 row
	@Test
	public void fillSelect() throws Exception {
		// An H2 in-memory database that lives while c is open.
		try (Connection c = DriverManager.getConnection("jdbc:h2:mem:")) {
			c.createStatement().execute("CREATE TABLE PEOPLE(NAME VARCHAR, CITY VARCHAR);"
					+ "INSERT INTO PEOPLE VALUES ('A','X'),('B','X'),('C','X'),('D','X'),('E','Y')");
			TngReports.create("db");
			TngReports.load("db", jrxml.getPath(), "sk", new ArrayList<>());
			String select = "SELECT NAME, CITY FROM PEOPLE WHERE CITY = 'Y'";
			// Not forced and the report has its own query, so select is ignored and 5 rows give 3
			// pages.
			TngReports.fillSelect("db", "YEAR=1", new TngConnection(c), select, false, null);
			assertEquals(3, TngReports.getPages("db"));
			// Forced, the select's single row fills 1 page.
			TngReports.fillSelect("db", "YEAR=1", new TngConnection(c), select, true, null);
			assertEquals(1, TngReports.getPages("db"));
			TngReports.close("db");
		}
	}

	// A page as PNG, page 2 printed and exported to PDF
	@Test
	public void pagePrintAndPdf() throws Exception {
		TngReports.create("out");
		TngReports.load("out", jrxml.getPath(), "sk", new ArrayList<>());
		TngReports.fill("out", PARAMS, CSV, null);
		File png = new File(dir, "p.png");
		// Page index 1, the second page, at zoom 2.
		TngReports.getPage("out", 1, 2f, "png", png.getPath());
		assertEquals(600, ImageIO.read(png).getWidth());
		assertEquals(320, ImageIO.read(png).getHeight());
		assertEquals("Nepodporovaný formát obrázka xyz",
				message(() -> TngReports.getPage("out", 0, 1f, "xyz", png.getPath())));
		List<String> progress = new ArrayList<>();
		// Printer tngtest gets page index 1 only, one copy.
		TngReports.print("out", "tngtest", 1, 1, 1, false, progress::add);
		String ps = new String(read(System.getProperty("java.io.tmpdir") + "/tngtest.ps"));
		// Counting %%Page: markers in the PostScript gives the printed page count.
		assertEquals(1, ps.split("%%Page:").length - 1);
		assertEquals(Arrays.asList("Strana 2"), progress);
		List<Object> texts = new Vector<>();
		// Never executed; it only turns progress texts into property changes.
		TngProgressableWorker worker = new TngProgressableWorker() {
			@Override
			protected Void doInBackground() {
				return null;
			}
		};
		worker.addPropertyChangeListener(e -> texts.add(e.getNewValue()));
		File pdf = new File(dir, "p.pdf");
		TngReports.exportToPdf("out", pdf.getPath(), 1, 1, worker);
		assertEquals(1, new PdfReader(pdf.getPath()).getNumberOfPages());
		// Polls for up to about one second.
		for (int i = 0; i < 100 && texts.isEmpty(); i++) {
			Thread.sleep(10); // the worker tells its listeners on the Swing thread
		}
		// Exporting index 1 only reports "Strana 2" once.
		assertEquals(Arrays.asList("Strana 2"), texts);
		TngReports.close("out");
	}
}
