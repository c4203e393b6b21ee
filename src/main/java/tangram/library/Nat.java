/*
 * Fills %n placeholders in a message with arguments and returns the text otherwise untranslated.
 */
package tangram.library;

/**
 * Nationalization of user messages. Slovak is the source language and there is no translation
 * table, so only the arguments are put in.
 */
public final class Nat {

	private Nat() {
	}

	// Returns the text with %1, %2, ... replaced by the arguments, %10 before %1
	public static String x(String text, Object... args) {
		// A placeholder beyond the argument count stays as written, e.g. x("%1 %2", "a") gives "a
		// %2", and a null argument appears as "null".
		for (int i = args.length; i > 0; i--) {
			text = text.replace("%" + i, String.valueOf(args[i - 1]));
		}
		return text;
	}

}
