/*
 * Carries one report through stages kept in fields: load compiles a JRXML into jasperReport, a
 * fill turns it plus parameters and rows into jasperPrint, and getPage, print and the exports read
 * jasperPrint. loaded() and filled() enforce that order by throwing a message instead of failing
 * on null. The worker is read at the start of each fill, print or export and receives "Strana n"
 * texts with n counted from 1. A new load, or close, discards both stages, so calls begin again
 * with load and fill.
 */
package tangram.report;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.PrinterException;
import java.io.File;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.HashPrintServiceAttributeSet;
import javax.print.attribute.standard.Copies;
import javax.print.attribute.standard.PrinterName;

import net.sf.jasperreports.engine.DefaultJasperReportsContext;
import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRExpression;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JRImage;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JRResultSetDataSource;
import net.sf.jasperreports.engine.JRSubreport;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperPrintManager;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.data.JRCsvDataSource;
import net.sf.jasperreports.engine.design.JRDesignExpression;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.export.JRPdfExporter;
import net.sf.jasperreports.engine.export.JRPrintServiceExporter;
import net.sf.jasperreports.engine.export.JRXlsExporter;
import net.sf.jasperreports.engine.fill.FillListener;
import net.sf.jasperreports.engine.fill.JRBaseFiller;
import net.sf.jasperreports.engine.fill.JRFiller;
import net.sf.jasperreports.engine.util.JRElementsVisitor;
import net.sf.jasperreports.engine.util.JRVisitorSupport;
import net.sf.jasperreports.engine.xml.JRXmlLoader;
import net.sf.jasperreports.export.Exporter;
import net.sf.jasperreports.export.SimpleExporterInput;
import net.sf.jasperreports.export.SimpleOutputStreamExporterOutput;
import net.sf.jasperreports.export.SimplePdfReportConfiguration;
import net.sf.jasperreports.export.SimplePrintServiceExporterConfiguration;
import net.sf.jasperreports.export.SimplePrintServiceReportConfiguration;
import net.sf.jasperreports.export.SimpleReportExportConfiguration;
import net.sf.jasperreports.export.SimpleXlsReportConfiguration;

import tangram.interfaces.TngProgressable;
import tangram.library.Nat;
import tangram.library.TngConnection;
import tangram.library.TngUtilities;

/**
 * One report: loaded from a JRXML, filled, then drawn, printed or exported.
 */
public class TngReport {

	// An expression that is one string literal, e.g. "logo.png"
	private static final Pattern LITERAL = Pattern.compile("\"([^\"\\\\]*)\"");

	private TngProgressable worker;
	private String title;
	private Locale locale;
	/**
	 * Null until a load succeeds; loaded() checks it.
	 */
	private JasperReport jasperReport;
	/**
	 * Null until a fill succeeds; filled() checks it.
	 */
	private JasperPrint jasperPrint;

	// The next fill, print or export reports its pages to the worker, null for none
	public void setWorker(TngProgressable worker) {
		this.worker = worker;
	}

	// Loads and compiles a file or a reports.zip entry (path ZIP_SEPARATOR entry)
	public void load(String fileJrxml, String lang, List<String> warnings) throws Exception {
		// Clearing first means a load that throws leaves nothing loaded rather than the previous
		// report; title and locale are set only after the compile succeeds.
		close();
		// sep > 0 needs a path before the separator: in the tests' form
		// "reports.zip?tngpeople.jrxml" it opens reports.zip and reads the entry tngpeople.jrxml,
		// while a separator at index 0 leaves the whole text a plain file name.
		int sep = fileJrxml.indexOf(TngReportFile.ZIP_SEPARATOR);
		TngReportFileLocator locator = sep > 0
				? TngReportFileLocator.openByZip(new File(fileJrxml.substring(0, sep)))
				: TngReportFileLocator.openByFile(new File(fileJrxml).getAbsoluteFile());
		InputStream stream = null;
		try {
			JasperDesign design;
			if (sep > 0) {
				ZipFile zip = locator.getZipFile();
				stream = zip.getInputStream(zip.getEntry(fileJrxml.substring(sep + 1)));
				design = JRXmlLoader.load(stream);
			} else {
				design = JRXmlLoader.load(fileJrxml);
			}
			TngReportNationalizerDef rnd = new TngReportNationalizerDef(design);
			// For lang "en" tangram.title.en is taken; "de" without its own title falls back to
			// tangram.title, and with neither the path given is the title.
			String t = rnd.resolveTitle(lang, fileJrxml);
			// Without tangram.langs every language is accepted silently; a missing lang only adds
			// a warning and the load goes on.
			if (rnd.langs != null && !Arrays.asList(rnd.langs).contains(lang)) {
				warnings.add(Nat.x("Zostava %1 nemá jazyk %2", t, lang));
			}
			// Images and subreports named by a literal are found through the locator
			design.addImport("java.net.URL");
			JRElementsVisitor.visitReport(design, new JRVisitorSupport() {
				@Override
				public void visitImage(JRImage image) {
					locate(image.getExpression(), locator, warnings);
				}

				@Override
				public void visitSubreport(JRSubreport subreport) {
					locate(subreport.getExpression(), locator, warnings);
				}
			});
			jasperReport = JasperCompileManager.compileReport(design);
			title = t;
			// This locale is put as REPORT_LOCALE on every later fill.
			locale = new Locale(lang);
		} finally {
			TngUtilities.streamCloseSafe(stream);
			// The rewritten expressions hold complete URLs, so the locator is needed only while
			// the design is visited.
			locator.closeSafe();
		}
	}

	private static void locate(JRExpression expression, TngReportFileLocator locator,
			List<String> warnings) {
		// A null expression is matched as empty text and left alone; only an expression that is
		// exactly one quoted string with no quote or backslash inside matches, so "logo.png" is
		// rewritten but "img/" + $P{DIR} is not.
		Matcher m = LITERAL.matcher(expression == null ? "" : expression.getText().trim());
		if (m.matches()) {
			try {
				((JRDesignExpression) expression).setText(locator.findFileUrlJavaCreate(m.group(1)));
			} catch (Exception e) {
				warnings.add(e.getMessage());
			}
		}
	}

	public String getTitle() throws Exception {
		loaded();
		return title;
	}

	// Parameters that are not system-defined, in report order
	public List<String> getParams() throws Exception {
		List<String> params = new ArrayList<>();
		// The test report gives only YEAR, since built-ins such as REPORT_LOCALE are
		// system-defined.
		for (JRParameter p : loaded().getParameters()) {
			if (!p.isSystemDefined()) {
				params.add(p.getName());
			}
		}
		return params;
	}

	public List<String> getFields() throws Exception {
		List<String> fields = new ArrayList<>();
		JRField[] f = loaded().getFields();
		// A report without fields gives an empty list even if getFields returns null.
		for (int i = 0; f != null && i < f.length; i++) {
			fields.add(f[i].getName());
		}
		return fields;
	}

	// Fills from a UTF-8 properties file of parameters and a UTF-8 CSV whose first row names fields
	public void fill(String paramsFile, String fieldsFile) throws Exception {
		// The reader is closed inside params(); keys matching no parameter contribute nothing.
		Map<String, Object> params = params(Files.newBufferedReader(Paths.get(paramsFile)));
		JRCsvDataSource data = new JRCsvDataSource(new File(fieldsFile), "UTF-8");
		try {
			// CSV columns are matched to report fields by the names in the first row, not by
			// position.
			data.setUseFirstRowAsHeader(true);
			fill(params, data, null);
		} finally {
			data.close();
		}
	}

	// Fills from the select, when forced or when the report has no query, else from its own query
	public void fill(String paramsData, TngConnection connection, String select, boolean forced)
			throws Exception {
		Map<String, Object> params = params(new StringReader(paramsData));
		Connection c = connection.getConnection();
		// When not forced and the report has its own query, select is ignored and that query runs
		// on the connection; the test's report gives 3 pages from its query but 1 page from a
		// forced one-row select.
		if (forced || loaded().getQuery() == null) {
			// The result set must stay open for the whole fill, so statement and result set close
			// only after it; the connection stays open and belongs to the caller.
			try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery(select)) {
				fill(params, new JRResultSetDataSource(rs), null);
			}
		} else {
			fill(params, null, c);
		}
	}

	// Values of report parameters, each made its parameter's class from the text
	private Map<String, Object> params(Reader reader) throws Exception {
		Properties props = new Properties();
		try (reader) {
			props.load(reader);
		}
		Map<String, Object> params = new HashMap<>();
		for (JRParameter p : loaded().getParameters()) {
			String value = props.getProperty(p.getName());
			if (value != null) {
				// The parameter's class needs a public String constructor: for an Integer
				// parameter YEAR=2026 becomes Integer 2026, while a class without one makes the
				// fill throw NoSuchMethodException.
				params.put(p.getName(), p.getValueClass().getConstructor(String.class)
						.newInstance(value));
			}
		}
		// Put after the loop so the locale from load always wins over a property of the same name.
		params.put(JRParameter.REPORT_LOCALE, locale);
		return params;
	}

	private void fill(Map<String, Object> params, JRDataSource data, Connection c)
			throws Exception {
		// A fresh filler per fill, so every fill replaces jasperPrint.
		JRBaseFiller filler = JRFiller.createFiller(DefaultJasperReportsContext.getInstance(),
				loaded());
		// Copied once so a setWorker during this fill does not change where its pages are
		// reported.
		TngProgressable w = worker;
		if (w != null) {
			filler.addFillListener(new FillListener() {
				@Override
				public void pageGenerated(JasperPrint print, int index) {
					// index counts from 0, so the first page reports "Strana 1"; with 2 pages this
					// runs for page 0 and the code below adds "Strana 2".
					w.setProgressText(Nat.x("Strana %1", index + 1));
				}

				@Override
				public void pageUpdated(JasperPrint print, int index) {
				}
			});
		}
		// A data source wins; with none, the connection runs the report's own query.
		jasperPrint = data != null ? filler.fill(params, data) : filler.fill(params, c);
		int pages = jasperPrint.getPages().size();
		// The filler reports a page when the next one begins, so the last one is reported here
		if (w != null && pages > 0) {
			w.setProgressText(Nat.x("Strana %1", pages));
		}
	}

	public int getPages() throws Exception {
		return filled().getPages().size();
	}

	// Draws the page (from 0) at zoom into an image file of the format
	public void getPage(int page, float zoom, String format, String filePng) throws Exception {
		// zoom scales the page size: the test's second page drawn at 2f is 600 by 320 pixels.
		BufferedImage image = (BufferedImage) JasperPrintManager.printPageToImage(filled(), page,
				zoom);
		// ImageIO.write returns false when no writer exists for the format, e.g. "xyz", which
		// becomes this exception.
		if (!ImageIO.write(image, format, new File(filePng))) {
			throw new Exception(Nat.x("Nepodporovaný formát obrázka %1", format));
		}
	}

	// Prints pages pageStart to pageEnd (from 0) to the printer of that name
	public void print(String printer, int pageStart, int pageEnd, int copies,
			boolean displayDialog) throws Exception {
		SimplePrintServiceExporterConfiguration config = new SimplePrintServiceExporterConfiguration();
		HashPrintServiceAttributeSet service = new HashPrintServiceAttributeSet();
		// The printer is chosen only by this name; the page dialog is always off, the print dialog
		// only when displayDialog is set.
		service.add(new PrinterName(printer, null));
		config.setPrintServiceAttributeSet(service);
		HashPrintRequestAttributeSet request = new HashPrintRequestAttributeSet();
		request.add(new Copies(copies));
		config.setPrintRequestAttributeSet(request);
		config.setDisplayPageDialog(false);
		config.setDisplayPrintDialog(displayDialog);
		TngProgressable w = worker;
		// A one-element array because the anonymous exporter can capture only effectively final
		// locals yet must update the highest page reported.
		int[] last = { -1 };
		JRPrintServiceExporter exporter = new JRPrintServiceExporter() {
			// Printing draws a page more than once, so a page is reported when first drawn
			@Override
			public int print(Graphics graphics, PageFormat format, int index)
					throws PrinterException {
				int result = super.print(graphics, format, index);
				// index is the report's page index, so printing only page 1 reports "Strana 2";
				// NO_SUCH_PAGE results and pages already reported are skipped.
				if (w != null && result == PAGE_EXISTS && index > last[0]) {
					last[0] = index;
					w.setProgressText(Nat.x("Strana %1", index + 1));
				}
				return result;
			}
		};
		exporter.setConfiguration(config);
		// No worker is passed on, since progress here comes from the overridden print, not the
		// export monitor.
		export(exporter, new SimplePrintServiceReportConfiguration(), pageStart, pageEnd, null);
	}

	public void exportToPdf(String pdfFile, int pageStart, int pageEnd) throws Exception {
		JRPdfExporter exporter = new JRPdfExporter();
		exporter.setExporterOutput(new SimpleOutputStreamExporterOutput(pdfFile));
		// Page bounds are inclusive and counted from 0.
		export(exporter, new SimplePdfReportConfiguration(), pageStart, pageEnd, worker);
	}

	public void exportToXls(String xlsFile) throws Exception {
		JRXlsExporter exporter = new JRXlsExporter();
		exporter.setExporterOutput(new SimpleOutputStreamExporterOutput(xlsFile));
		// Null bounds export every page.
		export(exporter, new SimpleXlsReportConfiguration(), null, null, worker);
	}

	// Exports pages pageStart to pageEnd, all when null, each page reported to w
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void export(Exporter exporter, SimpleReportExportConfiguration config,
			Integer pageStart, Integer pageEnd, TngProgressable w) throws Exception {
		exporter.setExporterInput(new SimpleExporterInput(filled()));
		// A null start or end leaves that side of the range open.
		config.setStartPageIndex(pageStart);
		config.setEndPageIndex(pageEnd);
		if (w != null) {
			// The counter starts at the first exported index and is pre-incremented, so it names
			// pages from 1: exporting only index 1 reports "Strana 2", a full export starts at
			// "Strana 1".
			int[] page = { pageStart == null ? 0 : pageStart };
			config.setProgressMonitor(() -> w.setProgressText(Nat.x("Strana %1", ++page[0])));
		}
		exporter.setConfiguration(config);
		exporter.exportReport();
	}

	// Releases the report and its pages
	public void close() {
		// The worker and locale are kept; the next load replaces the locale.
		jasperReport = null;
		jasperPrint = null;
		title = null;
	}

	private JasperReport loaded() throws Exception {
		if (jasperReport == null) {
			throw new Exception(Nat.x("Tlačová zostava nie je načítaná"));
		}
		return jasperReport;
	}

	private JasperPrint filled() throws Exception {
		if (jasperPrint == null) {
			throw new Exception(Nat.x("Tlačová zostava nie je naplnená"));
		}
		return jasperPrint;
	}

}
