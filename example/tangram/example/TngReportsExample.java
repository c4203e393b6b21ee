/*
 * Runs one report end to end under a single id: list the reports, create and load the first, fill
 * it, then write every page as PNG, export PDF and XLS and print, closing the id in finally.
 */
package tangram.example;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import tangram.interfaces.TngProgressable;
import tangram.library.Nat;
import tangram.report.TngReportFile;
import tangram.report.TngReports;

/**
 * A caller's part: lists the reports, loads the first in a language, fills it from a params file
 * and a fields file, writes its pages as PNG, exports PDF and XLS and prints to "office".
 * Arguments: reportsDir prefix lang paramsFile fieldsFile outputDir
 */
public class TngReportsExample {

	public static void main(String[] args) {
		String id = "example";
		try {
			File out = new File(args[5]);
			out.mkdirs();
			// getFiles takes the prefix (args[1]) before the directory (args[0]); an empty list
			// makes files.get(0) below throw into the catch.
			List<TngReportFile> files = TngReports.getFiles(args[1], args[0], args[2]);
			for (TngReportFile file : files) {
				System.out.println(file.getTitle());
			}
			List<String> warnings = new ArrayList<>();
			TngReports.create(id);
			TngReports.load(id, files.get(0).getFileXJrxml(), args[2], warnings);
			System.out.println(Nat.x("Zostava %1, parametre %2, polia %3, upozornenia %4",
					TngReports.getTitle(id), TngReports.getParams(id), TngReports.getFields(id),
					warnings));
			TngProgressable progress = System.out::println;
			TngReports.fill(id, args[3], args[4], progress);
			int pages = TngReports.getPages(id);
			for (int i = 0; i < pages; i++) {
				// getPage counts pages from 0 and the file names count from 1, so index 0 becomes
				// page1.png.
				TngReports.getPage(id, i, 1f, "png", new File(out, "page" + (i + 1) + ".png").getPath());
			}
			// End indexes are inclusive, so pages - 1 is the last page; the null gives these
			// exports no progress texts.
			TngReports.exportToPdf(id, new File(out, "report.pdf").getPath(), 0, pages - 1, null);
			TngReports.exportToXls(id, new File(out, "report.xls").getPath(), null);
			// One copy of every page goes to the printer named office, without a print dialog.
			TngReports.print(id, "office", 0, pages - 1, 1, false, progress);
		} catch (Exception e) {
			System.err.println(e.getMessage());
			System.exit(1);
		} finally {
			TngReports.close(id);
		}
	}

}
