/*
 * Single-method callback; a method reference such as System.out::println fits.
 */
package tangram.interfaces;

/**
 * Receives the progress of a long operation as a text.
 */
public interface TngProgressable {

	void setProgressText(String text);

}
