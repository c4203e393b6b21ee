/*
 * Close helpers that swallow every exception, so a failed close in a finally block cannot replace
 * the exception already leaving the try.
 */
package tangram.library;

import java.io.InputStream;

public final class TngUtilities {

	private TngUtilities() {
	}

	// Closes silently, ignoring null and any failure
	public static void closeSafe(AutoCloseable closeable) {
		try {
			if (closeable != null) {
				closeable.close();
			}
		} catch (Exception e) {
		}
	}

	public static void streamCloseSafe(InputStream stream) {
		closeSafe(stream);
	}

}
