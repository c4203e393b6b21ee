package tangram.report;

import java.io.File;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import tangram.library.Nat;
import tangram.library.TngUtilities;

/**
 * Implements a compilation location search in several directories.
 * An instance of this class is created by certain JRXML file.
 * The JRXML file can be in "reports" directory, directly or in zip.
 * It may also be in "reports/custom" directory - a directory of the 
 * enterprise custom reports. In this case class seeks custom customDir
 * in "reports" directory, than seeks "reports" directory, than seeks 
 * "reports.zip".
 */
public class TngReportFileLocator {

    /**
     * Each field is null when its location does not exist, and lookups skip null locations.
     */
    private final File customDir; // "reports/custom" - directory of the enterprise custom reports
    private final File reportsDir; // "reports" - directory
    private final File reportsZip; // "reports/reports.zip" - zip
    // Zip file is opened only after using it
    private ZipFile zipFile; 

    // Returns opened Zip file
    public ZipFile getZipFile() throws Exception {
        if (reportsZip == null) {
            return null;
        }
        if (zipFile == null) {
            zipFile = new ZipFile(reportsZip);
        }
        return zipFile;
    }

    // Constructor
    public TngReportFileLocator(File customDir, File reportsDir, File reportsZip) {
        this.customDir = customDir;
        this.reportsDir = reportsDir;
        this.reportsZip = reportsZip;
    }

    // Factory method that opens TngReportFileLocator by JRXML file:
    // 1. search in custom directory (which is parent directory for JRXML file)
    // 2. search in reports directory which is parent directory of custom dir
    // 3. search in zip file (reports.zip) inside reports directory
    public static TngReportFileLocator openByFile(File file) {
        // The file's own directory is treated as the custom directory, and its parent is where the
        // reports directory and zip are looked up. The file path needs a parent component.
        File customDir = file.getParentFile();
        File dir = customDir.getParentFile();
        if (!customDir.isDirectory()) {
            customDir = null;
        }
        File reportsDir = getReportsDir(dir);
        File reportsZip = getReportsZip(dir);
        return new TngReportFileLocator(customDir, reportsDir, reportsZip);
    }

    // Factory method that opens TngReportFileLocator by Zip file:
    // 1. search in custom directory (customDir) - "reports/custom"
    // 2. search in reports directory "reports"
    // 3. search in zip file (reports.zip) inside reports directory,
    // the Zip file is opened only when it is needed
    public static TngReportFileLocator openByZip(File reportsZip) {
        File dir = reportsZip.getParentFile();
        File customDir = getCustomDir(dir);
        File reportsDir = getReportsDir(dir);
        return new TngReportFileLocator(customDir, reportsDir, reportsZip);
    }

    // Returns custom directory if exists
    public static File getCustomDir(File dir) {
        File file = new File(dir, "custom");
        return file.isDirectory() ? file : null;
    }

    // Returns reports directory if exists
    public static File getReportsDir(File dir) {
        return dir != null && dir.isDirectory() ? dir : null;
    }

    // Returns reports zip file if exists
    public static File getReportsZip(File dir) {
        File file = new File(dir, "reports.zip");
        return file.isFile() ? file : null;
    }

    // Closes Zip file silently
    public void closeSafe() {
        TngUtilities.closeSafe(zipFile);
    }

    // Finds a file directly or in Zip
    // Returns File instance or ZipEntry instance
    // If the file doesn't exist , exception is thrown
    public Object findFile(String fileName) throws Exception {
        // Searches in a fixed order and the first hit wins, so the custom directory shadows the
        // reports directory, which shadows the zip.
        try {
            if (customDir != null) {
                File file = new File(customDir, fileName);
                if (file.isFile()) {
                    return file;
                }
            }
            if (reportsDir != null) {
                File file = new File(reportsDir, fileName);
                if (file.isFile()) {
                    return file;
                }
            }
            if (reportsZip != null) {
                if (zipFile == null) {
                    zipFile = new ZipFile(reportsZip);
                }
                ZipEntry zipEntry = zipFile.getEntry(fileName);
                if (zipEntry != null) {
                    return zipEntry;
                }
            }
        } catch (Throwable e) {
            throw new Exception(Nat.x("Chyba pri hľadaní súboru %1", fileName));
        }
        throw new Exception(Nat.x("Nenájdený súbor %1, hľadalo sa v %2", fileName, findInfo()));
    }

    // Finds a file directly or in Zip
    // Returns URL Java code for opening URL connection
    public String findFileUrlJavaCreate(String fileName) throws Exception {
        Object loc = findFile(fileName);
        if (loc instanceof File) {
            File file = (File) loc;
            String path = file.getAbsolutePath();
            path = path.replace('\\', '/');
            return "new URL(\"file:" + path + "\")";
        } else if (loc instanceof ZipEntry) {
            ZipEntry zipEntry = (ZipEntry) loc;
            // zipFile is non-null here because findFile opened it before returning an entry. For
            // example, "C:\r\reports.zip" and "a.jrxml" become
            // "jar:file:C:/r/reports.zip!/a.jrxml".
            String path = zipFile.getName() + "!\\" + zipEntry;
            path = path.replace('\\', '/');
            return "new URL(\"jar:file:" + path + "\")";
        } else {
            throw new Exception(Nat.x("Unexpected class %1", loc.getClass().getName()));
        }
    }

    // Returns description of file locator for error message
    private String findInfo() {
        StringBuilder info = new StringBuilder();
        if (customDir != null) {
            info.append(customDir.getAbsolutePath());
        }
        if (reportsDir != null) {
            if (info.length() != 0) {
                info.append("; ");
            }
            info.append(reportsDir.getAbsolutePath());
        }
        if (reportsZip != null) {
            if (info.length() != 0) {
                info.append("; ");
            }
            info.append(reportsZip.getAbsolutePath());
        }
        return info.toString();
    }

}
