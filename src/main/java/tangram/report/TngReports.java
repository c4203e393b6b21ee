/*
 * Keeps a process-wide map from caller-chosen IDs to TngReport instances and forwards each static
 * call to the instance registered under its ID. create must run before any other call for an ID,
 * since getReport throws for an unknown ID. close both releases the report and frees the ID for
 * reuse. Calls that fill, print or export first hand the given worker to the report before
 * starting the work.
 */
package tangram.report;

import java.util.HashMap;
import java.util.List;

import tangram.interfaces.TngProgressable;
import tangram.library.Nat;
import tangram.library.TngConnection;
import tangram.swing.panel.TngProgressableWorker;

/**
 * Class used for static operations with {@link TngReport}.
 */
public final class TngReports {

	// Reports accessed by IDs
	private final static HashMap<String, TngReport> reports = new HashMap<>();

	// Private constructor disabled
	private TngReports() {
	}

	public static void create(String id) throws Exception {
		// A duplicate ID is an error rather than a replacement, so an open report is never dropped
		// from the map without close.
		if (reports.containsKey(id)) {
			throw new Exception(Nat.x("Tlačová zostava %1 už existuje", id));
		}
		reports.put(id, new TngReport());
	}

	/**
	 * An unknown or already closed ID is ignored.
	 */
	public static void close(String id) {
		TngReport report = reports.get(id);
		if (report != null) {
			report.close();
			// Removed after report.close, so the same ID can be passed to create again.
			reports.remove(id);
		}
	}

	public static List<TngReportFile> getFiles(String prefix, String dir,
			String lang) throws Exception {
		// Needs no registered ID because it only lists report files.
		return TngReportFile.getFiles(prefix, dir, lang);
	}

	public static void load(String id, String fileJrxml, String lang,
			List<String> warnings) throws Exception {
		getReport(id).load(fileJrxml, lang, warnings);
	}

	public static String getTitle(String id) throws Exception {
		return getReport(id).getTitle();
	}

	public static List<String> getParams(String id) throws Exception {
		return getReport(id).getParams();
	}

	public static List<String> getFields(String id) throws Exception {
		return getReport(id).getFields();
	}

	public static void fill(String id, String paramsFile, String fieldsFile,
			TngProgressable worker) throws Exception {
		TngReport report = getReport(id);
		report.setWorker(worker);
		report.fill(paramsFile, fieldsFile);
	}

	public static void fillSelect(String id, String paramsData,
			TngConnection connection, String select, boolean forced,
			TngProgressable worker) throws Exception {
		TngReport report = getReport(id);
		report.setWorker(worker);
		// This variant hands the report a parameter string, a connection, a select string and the
		// forced flag instead of parameter and field files.
		report.fill(paramsData, connection, select, forced);
	}

	public static int getPages(String id) throws Exception {
		return getReport(id).getPages();
	}

	public static void getPage(String id, int page, float zoom, String format,
			String filePng) throws Exception {
		getReport(id).getPage(page, zoom, format, filePng);
	}

	public static void print(String id, String printer, int pageStart,
			int pageEnd, int copies, boolean displayDialog,
			TngProgressable worker) throws Exception {
		TngReport report = getReport(id);
		report.setWorker(worker);
		report.print(printer, pageStart, pageEnd, copies, displayDialog);
	}

	public static void exportToPdf(String id, String pdfFile, int pageStart,
			int pageEnd, TngProgressableWorker worker) throws Exception {
		TngReport report = getReport(id);
		report.setWorker(worker);
		report.exportToPdf(pdfFile, pageStart, pageEnd);
	}

	public static void exportToXls(String id, String xlsFile,
			TngProgressableWorker worker) throws Exception {
		TngReport report = getReport(id);
		report.setWorker(worker);
		report.exportToXls(xlsFile);
	}

	/**
	 * Shared lookup for every per-report method: an ID that was never created, or has been closed,
	 * raises an exception naming it.
	 */
	private static TngReport getReport(String id) throws Exception {
		TngReport report = reports.get(id);
		if (report == null) {
			throw new Exception(Nat.x(
					"Tlačová zostava pre ID %1 nebola vytvorená", id));
		}
		return report;
	}

}
