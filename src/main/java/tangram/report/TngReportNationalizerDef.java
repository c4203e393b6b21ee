/*
 * Reads a JRXML's tangram.keyOrder, tangram.langs, tangram.title and tangram.title.<lang>
 * properties once, for sorting and titling reports. The second constructor has no properties, so
 * resolveTitle gives its one title for every language.
 */
package tangram.report;

import net.sf.jasperreports.engine.JRPropertiesMap;
import net.sf.jasperreports.engine.design.JasperDesign;

/**
 * The sort key, languages and titles of a JRXML, read from its tangram.* properties.
 */
final class TngReportNationalizerDef {

	final String keyOrder;
	final String[] langs;
	private final String title;
	private final JRPropertiesMap props; // null for a JRXML that cannot be read

	TngReportNationalizerDef(JasperDesign design) {
		props = design.getPropertiesMap();
		String key = props.getProperty("tangram.keyOrder");
		// Without tangram.keyOrder the design's name is the sort key.
		keyOrder = key != null ? key : design.getName();
		String l = props.getProperty("tangram.langs");
		// Spaces around commas are dropped, so " sk , en " gives {"sk", "en"}; no property leaves
		// langs null, meaning no language restriction.
		langs = l == null ? null : l.trim().split("\\s*,\\s*");
		title = props.getProperty("tangram.title");
	}

	// One title in every language
	TngReportNationalizerDef(String keyOrder, String title) {
		this.keyOrder = keyOrder;
		this.langs = null;
		this.title = title;
		this.props = null;
	}

	// The title in lang, else the default title, else the location
	String resolveTitle(String lang, String location) {
		// For "en" tangram.title.en is taken if present; "de" without one falls back to
		// tangram.title, as the test's "Ľudia" shows.
		String t = props == null ? null : props.getProperty("tangram.title." + lang);
		if (t == null) {
			t = title;
		}
		return t != null ? t : location;
	}

}
