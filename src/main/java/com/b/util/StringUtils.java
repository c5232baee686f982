/*
 * String and encoding helpers cover cached UTF-8 lookup, hex conversion of ints and byte arrays,
 * packing four 8-bit characters into an int, backslash unescaping, and splitting text into
 * letter-only words. indexWords links the word iterator to a WordBag, lowercasing each word and
 * adding it with count 1 in Add mode unless it is too short or ignored.
 */
package com.b.util;

import app.annotation.NonNull;
import com.ralmelix.exception.FormattedException;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.Set;

public class StringUtils {
	
	private static Charset utf8Charset;
	
	private StringUtils() {}

	/**
	 * Returns a {@link Charset} object for UTF-8.
	 */
	public static Charset getUtf8Charset() {
		// The charset is looked up once and reused afterwards.
		if (utf8Charset == null) {
			utf8Charset = Charset.forName("UTF-8");
			assert utf8Charset != null : "UTF-8 Charset is mandatory";
		}
		return utf8Charset;
	}

	public static byte[] toUtf8Bytes(@NonNull String str) {
		try {
			return str.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new FormattedException("internal inconsistency", e);
		}
	}
	
	public static Iterator<String> wordIterator(String str) {
		return new WordIterator(str);
	}

	public static String toHexString(int val) {
		StringBuilder str = new StringBuilder(10);
		str.append("0x");
		String s = Integer.toHexString(val);
		// Left-pads to eight hex digits after 0x, so 255 becomes 0x000000ff and -1 becomes
		// 0xffffffff.
		for (int i = 0; i < 8 - s.length(); i++)
			str.append("0");
		str.append(s);
		return str.toString();
	}

	public static byte[] hexToBytes(String hex) {
		int len = hex.length();
		if (len % 2 != 0)
			throw new IllegalArgumentException("Length must be even");
		byte[] buffer = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			String s = hex.substring(i, i + 2);
			// Each pair is parsed as a short and then narrowed, so "ff" is stored as byte -1; a
			// non-hex pair throws NumberFormatException.
			short dd = Short.parseShort(s, 16);
			buffer[i / 2] = (byte)dd;
		}
		return buffer;
	}
	
	public static String bytesToHex(@NonNull byte[] bytes) {   
	    StringBuilder sb = new StringBuilder();   
	    for(byte b: bytes) {
	    	// Masking gives 0..255 and single digits are zero-padded, so byte -1 becomes "ff" and
	    	// 10 becomes "0a".
	    	int dd = b & 0xFF;
	    	if (dd < 16)
	    		sb.append("0");
	    	sb.append(Integer.toHexString(dd));
	    }
	    return sb.toString();   
	}

	public static String intToFourChars(int code) {
		char[] buffer = new char[4];
		// One byte per character, most significant first: 0x41424344 gives "ABCD".
		buffer[0] = (char)((code >> 24) & 0xFF);
		buffer[1] = (char)((code >> 16) & 0xFF);
		buffer[2] = (char)((code >> 8) & 0xFF);
		buffer[3] = (char)(code & 0xFF);
		return new String(buffer);
	}
	
	public static int fourCharsToInt(String four) {
		// Null or any length other than 4 returns 0; only the low 8 bits of each char are kept.
		if (four == null || four.length() != 4)
			return 0;
		else {
			int out = 0;
			char[] buffer = four.toCharArray();
			out |= buffer[3] & 0xFF;
			out |= (buffer[2] << 8) & 0xFF00;
			out |= (buffer[1] << 16) & 0xFF0000;
			out |= (buffer[0] << 24) & 0xFF000000;
			return out;
		}
	}
	
	/**
	 * Replace escaped characters: \n, \t and escaped space.
	 */
	public static String unescape(String in) {
		StringBuilder buffer = null;
		int len = in.length();
		int index = 0;
		for (int i = 0; i < len; i++) {
			char c = in.charAt(i);
			// A trailing lone backslash stays as is, and an unknown escape such as \x keeps its
			// backslash because unescapeChar returns (char)-1.
			if (c == '\\' && i + 1 < len) {
				if (buffer == null)
					buffer = new StringBuilder(in.length());
				char escapedChar = unescapeChar(in.charAt(i + 1));
				if (escapedChar != (char)-1) {
					if (i > index)
						buffer.append(in, index, i);
					buffer.append(escapedChar);
					// index marks the start of the next uncopied run; i++ steps over the escape
					// letter so it is not scanned again.
					index = i + 2;
					i++;
				}
			}
		}
		if (buffer != null && in.length() > index)
			buffer.append(in, index, in.length());
		return (buffer != null) ? buffer.toString() : in;
	}
	
	static private char unescapeChar(char escapedChar) {
		switch (escapedChar) {
		  case 't':
		    return '\t';
		  case 'n':
		    return '\n';
		  case ' ':
		    return ' ';
		  default:
			return (char)-1;
		}		
	}	
	
	/**
	 * Find all words in the given string and fill the WordBag with them. The words are automatically lowercased.
	 */
	public static void indexWords(String str, WordBag map) {
		indexWords(str, map, null, 0);
	}
	
	/**
	 * Find all words in the given string and fill the WordBag with them.
	 * The words are automatically lowercased.
	 */
	public static void indexWords(String str, WordBag map, Set<String> ignoredWords) {
		indexWords(str, map, ignoredWords, 0);
	}
	
	public static void indexWords(String str, WordBag map, Set<String> ignoredWords, int minLength) {
		if (str != null) {
			Iterator<String> it = wordIterator(str);
			while (it.hasNext()) {
				String word = (String)it.next();
				word = word.toLowerCase();
				// Words must be strictly longer than minLength, so 0 accepts every word. The
				// lookup uses the lowercased form, so ignoredWords needs lowercase entries.
				if (word.length() > minLength && (ignoredWords == null || !ignoredWords.contains(word)))
					map.addWithMode(word, 1, WordBag.MergeMode.Add);
			}
		}
}

	public static boolean isNullOrEmpty(String str) {
		return (str == null || str.length() == 0);
	}
	
	/**
	 * Split a string in words using non-letter characters as delimiters.<br>
	 * WARNING: Don't use this class directly. Call {@link StringUtils#wordIterator(String)} to create a new iterator.
	 */
	static private class WordIterator implements Iterator<String> {
		
		private CharSequence s;
		private int pos;
		private int len;
		
		private WordIterator(CharSequence str) {
			s = str;
			len = s.length();
			// Starting on the first letter makes hasNext false for strings with no letters.
			skipNonLetters();
		}
		
		@Override
		public boolean hasNext() {
			return pos < len;
		}

		private void skipNonLetters() {
			while (pos < len && !Character.isLetter(s.charAt(pos)))
				pos++;
		}
		
		private void skipLetters() {
			while (pos < len && Character.isLetter(s.charAt(pos)))
				pos++;
		}
		
		@Override
		public String next() {
			int start = pos;
			// Character.isLetter decides word bounds, so "ab1cd" yields "ab" and then "cd".
			skipLetters();
			String word = s.subSequence(start, pos).toString();
			skipNonLetters();
			return word;
		}

		@Override
		public void remove() {}
	}
}
