// Stands in for a system printer: these machines have none. A lookup by printer name gets the
// JDK's own PostScript stream service, writing to <java.io.tmpdir>/<printer>.ps.
package tangram.stubs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.print.DocFlavor;
import javax.print.MultiDocPrintService;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.StreamPrintServiceFactory;
import javax.print.attribute.AttributeSet;
import javax.print.attribute.standard.PrinterName;

public class TngStubPrintServiceLookup extends PrintServiceLookup {

	@Override
	public PrintService[] getPrintServices(DocFlavor flavor, AttributeSet attributes) {
		// Any name is found here, as a PostScript file, where the platform lookup finds only
		// installed printers.
		PrinterName name = attributes == null ? null : (PrinterName) attributes.get(PrinterName.class);
		StreamPrintServiceFactory[] factories = StreamPrintServiceFactory
				.lookupStreamPrintServiceFactories(flavor, "application/postscript");
		if (name == null || factories.length == 0) {
			return new PrintService[0];
		}
		File file = new File(System.getProperty("java.io.tmpdir"), name.getValue() + ".ps");
		try {
			return new PrintService[] { factories[0].getPrintService(new FileOutputStream(file)) };
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@Override
	public PrintService[] getPrintServices() {
		// Lists nothing, unlike the platform lookup, which lists the installed printers.
		return new PrintService[0];
	}

	@Override
	public MultiDocPrintService[] getMultiDocPrintServices(DocFlavor[] flavors,
			AttributeSet attributes) {
		return new MultiDocPrintService[0];
	}

	// No default printer
	@Override
	public PrintService getDefaultPrintService() {
		return null;
	}

}
