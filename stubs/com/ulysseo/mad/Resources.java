/*
 * Stand-in for the maker's framework class com.ulysseo.mad.Resources, which is not available.
 * Resource n is one file in the JAR's folder /res: n.bytes (a byte table written as numbers,
 * '#' starts a comment), n.txt (a string table, one entry a line, UTF-8), n.png or n.mid.
 */
package com.ulysseo.mad;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public final class Resources {
	private static String[] strings;

	/** Takes string table n as the one getString reads. */
	public static void init(int n) {
		strings = lines(load(n));
	}

	/** The bytes of resource n, or null when there is none. */
	public static byte[] load(int n) {
		byte[] table = read("/res/" + n + ".bytes");
		if (table != null)
			return numbers(table);
		String[] kinds = { ".txt", ".png", ".mid" };
		for (int i = 0; i < kinds.length; i++) {
			byte[] data = read("/res/" + n + kinds[i]);
			if (data != null)
				return data;
		}
		return null;
	}

	/** Entry i of the string table named by init, or null past its end. */
	public static String getString(int i) {
		return i < strings.length ? strings[i] : null;
	}

	/** The lines of a UTF-8 text. */
	public static String[] lines(byte[] text) {
		String all;
		try {
			all = new String(text, "UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			all = new String(text);
		}
		int count = 0;
		for (int i = all.indexOf('\n'); i >= 0; i = all.indexOf('\n', i + 1))
			count++;
		if (!all.endsWith("\n"))
			count++;
		String[] result = new String[count];
		int start = 0;
		for (int i = 0; i < count; i++) {
			int end = all.indexOf('\n', start);
			if (end < 0)
				end = all.length();
			String line = all.substring(start, end);
			result[i] = line.endsWith("\r") ? line.substring(0, line.length() - 1) : line;
			start = end + 1;
		}
		return result;
	}

	private static byte[] read(String name) {
		InputStream in = Resources.class.getResourceAsStream(name);
		if (in == null)
			return null;
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] chunk = new byte[1024];
			for (int n; (n = in.read(chunk)) > 0;)
				out.write(chunk, 0, n);
			in.close();
			return out.toByteArray();
		} catch (java.io.IOException e) {
			return null;
		}
	}

	/** Parses whitespace- or comma-separated numbers (decimal, or hex with 0x), each one byte. */
	private static byte[] numbers(byte[] text) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int i = 0;
		while (i < text.length) {
			char c = (char) text[i];
			if (c == '#') {
				while (i < text.length && text[i] != '\n')
					i++;
			} else if (c == '-' || (c >= '0' && c <= '9')) {
				int start = i;
				while (i < text.length && text[i] > ' ' && text[i] != ',' && text[i] != '#')
					i++;
				String word = new String(text, start, i - start);
				boolean negative = word.startsWith("-");
				if (negative)
					word = word.substring(1);
				int value = word.startsWith("0x") ? Integer.parseInt(word.substring(2), 16) : Integer.parseInt(word);
				out.write(negative ? -value : value);
			} else {
				i++;
			}
		}
		return out.toByteArray();
	}
}
