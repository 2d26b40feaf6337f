package CyteVia;

import com.ulysseo.mad.Resources;

/** String resource n: entry i is line i of its text. */
public final class StringTable {
	private final String[] entries;

	public StringTable(int n) {
		entries = Resources.lines(Resources.load(n));
	}

	/** Entry i, or null past the end of the table. */
	public String get(int i) {
		return i < entries.length ? entries[i] : null;
	}

	public String getString(int i) {
		return get(i);
	}
}
