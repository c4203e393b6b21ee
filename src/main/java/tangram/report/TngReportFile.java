/*
 * Builds a sorted catalogue of JRXML report definitions found in a report directory, its "custom"
 * subdirectory and a "reports.zip" inside it. Each entry holds an ordering key, a title resolved
 * for a language, its language list and a locator string. getFiles asks TngReportFileLocator for
 * the three sources and feeds each to a loader. The loader parses every matching JRXML through
 * JasperReports, turns it into a TngReportNationalizerDef and adds the result to one shared list,
 * which compareTo then sorts. A zip entry's locator joins the zip path and entry name with
 * ZIP_SEPARATOR, and getJrxmlName splits them again.
 */
package tangram.report;

import java.io.File;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.xml.JRXmlLoader;

import tangram.library.Nat;
import tangram.library.TngUtilities;

public final class TngReportFile implements Comparable<TngReportFile> {

    /**
     * Joins an absolute zip path and an entry name into one locator string, for example
     * "/r/reports.zip?inv.jrxml".
     */
    public final static char ZIP_SEPARATOR = '?';

    private final String keyOrder;
    private final String titlePure;
    private final String[] langs;
    /**
     * Either an absolute file path or a zip path, ZIP_SEPARATOR and entry name; findReport looks
     * entries up by it, and it is the last sort key.
     */
    private final String fileXJrxml;

    public TngReportFile(String keyOrder, String titlePure, String[] langs, String fileXJrxml) {
        this.keyOrder = keyOrder;
        this.titlePure = titlePure;
        this.langs = langs;
        this.fileXJrxml = fileXJrxml;
    }

    public String getFileXJrxml() {
        return fileXJrxml;
    }

    public String getJrxmlName() {
        String path = fileXJrxml;
        // Only a separator after the first character counts, and the part after it is the entry
        // name inside the zip.
        int sepIndex = path.indexOf(ZIP_SEPARATOR);
        if (sepIndex > 0) {
            path = path.substring(sepIndex + 1);
        }
        String name = new File(path).getName();
        // Drops the six characters of ".jrxml": "/r/reports.zip?sub/inv.jrxml" gives
        // "sub/inv.jrxml", then "inv.jrxml", then "inv". The loaders only accept names ending in
        // ".jrxml", so listed files always carry that suffix.
        return name.substring(0, name.length() - 6);
    }

    public String getKeyOrder() {
        return keyOrder;
    }

    public String getTitle() {
        return titlePure;
    }

    public String[] getLangs() {
        return langs;
    }

    public String getLangsAsString() {
        if (langs == null) {
            return null;
        }
        return String.join(",", langs);
    }

    @Override
    public int compareTo(TngReportFile o) {
        // Sorts by key order first, then title, then locator, so copies of the same report from
        // different sources stay distinct and keep a fixed order.
        int c = keyOrder.compareTo(o.keyOrder);
        if (c != 0) return c;
        c = titlePure.compareTo(o.titlePure);
        if (c != 0) return c;
        return fileXJrxml.compareTo(o.fileXJrxml);
    }

    // Return files sorted by keyOrder, titlePure and fileXJrxml
    public static List<TngReportFile> getFiles(String prefix, String dir, String lang)
            throws Exception {

        // The public entry rejects a missing prefix, while the loaders below treat a null prefix
        // as matching every name.
        if (prefix == null || prefix.length() == 0) {
            throw new Exception(Nat.x("Nezadaný prefix JRXML súborov"));
        }
        if (dir == null || dir.length() == 0) {
            throw new Exception(Nat.x("Nezadaný adresár pre JRXML súbory"));
        }
        
        File fileDir = new File(dir);
        if (!fileDir.isDirectory()) {
            throw new Exception(Nat.x("Adresár pre JRXML súbory %1 neexistuje", dir));
        }

        ArrayList<TngReportFile> rfiles = new ArrayList<>();

        // The given directory itself serves as the reports directory. The zip and the custom
        // directory are looked up inside it and come back null when absent, and the loaders then
        // skip them.
        File reportsZip = TngReportFileLocator.getReportsZip(fileDir);
        File reportsDir = TngReportFileLocator.getReportsDir(fileDir);
        File customDir = TngReportFileLocator.getCustomDir(fileDir);
        
        ZipFile zipReports = null;
        try {
            // Open ZipFile (if possible), close later
            if (reportsZip != null) {
                // Opened once here so every entry read below shares it; the finally block closes
                // it even when loading fails.
                zipReports = new ZipFile(reportsZip);
            }

            // Load files from jrxml's in reports.zip
            addFilesFromZip(prefix, zipReports, reportsZip, rfiles, lang);
            
            // Load files from jrxml's in reports directory
            addFilesFromDirectory(prefix, reportsDir, rfiles, lang);
            
            // Load files from jrxml's in custom directory
            addFilesFromDirectory(prefix, customDir, rfiles, lang);
            
            // Sort files, return them
            Collections.sort(rfiles);
            // A report present in more than one source appears once per source, since nothing
            // removes duplicates.
            return rfiles;
            
        } finally {
            // Close ZipFile if open
            TngUtilities.closeSafe(zipReports);
        }
    }

    // Load files from jrxml's in directory
    public static void addFilesFromDirectory(String prefix,
            File fileDir, ArrayList<TngReportFile> rfiles, String lang) throws Exception {

        if (fileDir == null) {
            return;
        }

        // Matching is case-insensitive because both the prefix and each name are lowered, so
        // prefix "Inv" accepts "INVOICE.JRXML".
        final String prefixLower = prefix == null ? null : prefix.toLowerCase();
        FilenameFilter filter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                String lowerName = name.toLowerCase();
                return lowerName.endsWith(".jrxml")
                        && (prefixLower == null || lowerName.startsWith(prefixLower));
            }
        };
        File[] files = fileDir.listFiles(filter);
        for (int i = 0; i < files.length; i++) {
            
            File f = files[i];
            
            // Load JRXML from file
            TngReportNationalizerDef rnd = createRndSafe(f);

            // Resolve title
            String title = rnd.resolveTitle(lang, f.getAbsolutePath());

            // Create new report file note
            TngReportFile r = new TngReportFile(rnd.keyOrder, title, rnd.langs, f.getAbsolutePath());
            
            // Add to array list
            rfiles.add(r);
        }

    }

    // Load files from jrxml's in zip file
    private static void addFilesFromZip(String prefix, ZipFile zipReports, File reportsZip, ArrayList<TngReportFile> rfiles, String lang) throws Exception {
        
        if (zipReports == null) {
            return;
        }

        final String prefixLower = prefix == null ? null : prefix.toLowerCase();
        Enumeration<? extends ZipEntry> zipEntries = zipReports.entries();
        while (zipEntries.hasMoreElements()) {// For each entry
            
            ZipEntry zipEntry = zipEntries.nextElement();
            
            // Condition of inclusion
            String lowerName = zipEntry.getName().toLowerCase();
            // The prefix is tested against the whole entry name including any folder, so with
            // prefix "inv" an entry "sub/inv.jrxml" is skipped.
            if (!lowerName.endsWith(".jrxml")
                    || !(prefixLower == null || lowerName.startsWith(prefixLower))) {
                continue;
            }

            // Load JRXML from zip
            TngReportNationalizerDef rnd = createRndSafe(reportsZip, zipReports, zipEntry);

            // Resolve title
            String title = rnd.resolveTitle(lang, zipReports.getName() + ':' + zipEntry.getName());

            // Create new report file note
            TngReportFile r = new TngReportFile(rnd.keyOrder, title, rnd.langs, reportsZip.getAbsolutePath() + ZIP_SEPARATOR + zipEntry.getName());

            // Add to array list
            rfiles.add(r);
        }
    }

    // Create TngReportNationalizerDef from JRXML file
    private static TngReportNationalizerDef createRndSafe(File file) {
        // Any Throwable while loading or converting yields a fallback definition built from the
        // key "ZZZ" and the file name, so one unreadable JRXML does not stop the listing.
        try {
            JasperDesign jasperDesign = JRXmlLoader.load(file);
            return new TngReportNationalizerDef(jasperDesign);
        } catch (Throwable e) {
            return new TngReportNationalizerDef("ZZZ", file.getName());
        }
    }

    // Create TngReportNationalizerDef from ZipFile entry JRXML file
    private static TngReportNationalizerDef createRndSafe(File fileZip, ZipFile zipFile, ZipEntry zipEntry) {
        InputStream stream = null;
        try {
            // The entry is parsed straight from its stream, and the finally block closes the
            // stream on both the success and the fallback path.
            stream = zipFile.getInputStream(zipEntry);
            JasperDesign jasperDesign = JRXmlLoader.load(stream);
            return new TngReportNationalizerDef(jasperDesign);
        } catch (Throwable e) {
            // The fallback name has the same zip name, separator and entry name shape as a
            // locator, but uses the zip's bare name rather than its absolute path.
            return new TngReportNationalizerDef("ZZZ", fileZip.getName() + ZIP_SEPARATOR + zipEntry.getName());
        } finally {
            TngUtilities.streamCloseSafe(stream);
        }
    }

    // Find report in array by jrxml file name
    public static TngReportFile findReport(List<TngReportFile> reportFiles, String fileXJrxml) {
        // Null comes back only for a null or empty list.
        if (reportFiles == null || reportFiles.size() == 0) {
            return null;
        }
        for (TngReportFile reportFile : reportFiles) {
            if (reportFile.getFileXJrxml().equals(fileXJrxml)) {
                return reportFile;
            }
        }
        // When no locator matches exactly, the first report is returned, so any non-empty list
        // yields a report even for an unknown locator.
        return reportFiles.get(0);
    }

}
