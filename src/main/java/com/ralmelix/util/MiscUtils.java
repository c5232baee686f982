package com.ralmelix.util;

import java.io.File;
import java.io.Serializable;
import java.net.URL;
import java.security.CodeSource;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.prefs.Preferences;
import java.util.regex.Pattern;

import javax.swing.text.DefaultFormatter;

public class MiscUtils {

	private static int javaSpecVersion = Integer.parseInt(System.getProperty("java.specification.version").replace(".", ""));
	private static Boolean fromJar;
	private static Boolean notToolsClass;

	private MiscUtils() {
	}

	@Deprecated
	public static Preferences getRootPreferences() {
		return isUserMode() ? Preferences.userRoot() : Preferences.systemRoot();
	}

	@Deprecated
	public static Preferences getCompanyPreferences() {
		return getRootPreferences().node("com/ralmelix");
	}

	@Deprecated
	public static Preferences getLivemarkPreferences() {
		return getCompanyPreferences().node("livemark");
	}

	/**
	 * The running application is called by a jar archive.
	 * 
	 * @return True if called by an Archive
	 */
	public static boolean isRunningFromJar() {
		if (fromJar == null) {
			boolean isFromJar = true;
			CodeSource source = MiscUtils.class.getProtectionDomain().getCodeSource();
			if (source != null) {
				URL srcUrl = source.getLocation();
				isFromJar = new File(srcUrl.getFile()).isFile();
			}
			fromJar = isFromJar;
		}
		return fromJar;
	}

	public static boolean isUserMode() {
		return !isNotToolsClass();
	}

	public static boolean isNotToolsClass() {
		if (notToolsClass == null) {
			notToolsClass = !MiscUtils.class.getName().endsWith("Tools");
		}
		return notToolsClass;
	}

	/**
	 * Return the specification version of the current JRE with the dots removed.
	 * 
	 * @return the version
	 */
	public static int getJavaSpecVersion() {
		return javaSpecVersion;
	}

	/**
	 * Chain the given iterators.
	 *
	 * @param <I>     the element type
	 * @param iA	  first iterator
	 * @param iB	  second iterator
	 * @return new Iterator
	 */
	public static <I> Iterator<I> concatenate(Iterator<I> iA, Iterator<I> iB) {
		final List<Iterator<I>> iterators = new ArrayList<Iterator<I>>(2); //only two iterators. no growth
		iterators.add(iA);
		iterators.add(iB);

		return new Iterator<I>() {
			private int index = 0;

			@Override
			public boolean hasNext() {
				while (index < iterators.size()) {
					if (iterators.get(index).hasNext())
						return true;
					++index;
				}
				return false;
			}

			@Override
			public I next() {
				return (index < iterators.size()) ? iterators.get(index).next() : null;
			}

			@Override
			public void remove() {
				throw new UnsupportedOperationException("remove not supported");
			}
		};
	}

	public static Locale parseLocale(String s) {
		String[] elts = s.split("_");
		switch (elts.length) {
			case 0:
				return new Locale(s);
			case 1:
				return new Locale(elts[0]);
			case 2:
				return new Locale(elts[0], elts[1]);
			default:
				return new Locale(elts[0], elts[1], elts[2]);
		}
	}

	/**
	 * return an iterator for an array,
	 * 
	 * @param <T>   The Type of Object
	 * @param array the array instance
	 * @return the Iterator
	 */
	public static <T> Iterator<T> arrayIterator(final T[] array) {
		return new Iterator<T>() {
			private int index;

			@Override
			public boolean hasNext() {
				return index < array.length;
			}

			@Override
			public T next() {
				return array[index++];
			}

			@Override
			public void remove() {
				throw new UnsupportedOperationException("Cannot remove elements of an array");
			}
		};
	}

	/**
	 * Used to format any emails inupt fields
	 * 
	 *
	 */
	public static class EmailFormatter extends DefaultFormatter implements Serializable {

		private static final int MAX_EMAIL_LENGTH = 1024;
		private static final String EMAIL_REGEX = "^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,4}$";
		private static final Pattern EMAIL_PATTERN = Pattern.compile(EMAIL_REGEX, Pattern.CASE_INSENSITIVE);

		/**
		 * Validate eMail using a regular expression and return the value object (String email).
		 * 
		 * @param text The email
		 * @throws ParseException if the email is invalid
		 * @return Object The email on success
		 */
		@Override
		public Object stringToValue(String text) throws ParseException {
			String email = text.trim();
			// RegExpr for eMail validation
			if (email.length() >= MAX_EMAIL_LENGTH || !EMAIL_PATTERN.matcher(email).matches()) {
				throw new ParseException(email, 0);
			}
			return email;
		}

	}

	/**
	 * Filtering iterator. use this abstract method, that need one method to be able to select elements to
	 * be returnd We have 2 Types, this implementation supposed that filtering and transforming are done in
	 * unique step.
	 *
	 * @param <O> source emelent type,
	 * @param <S> Sink element type
	 */
	public static abstract class FilteringIterator<O, S> implements Iterator<S> {
		private final Iterator<O> source;
		private O pending;

		protected FilteringIterator(Iterator<O> source) {
			this.source = source;
		}

		@Override
		public boolean hasNext() {
			if (pending == null) {
				while (source.hasNext()) {
					pending = source.next();
					if (accept(pending))
						break;
					pending = null;
				}
			}
			return (pending != null);
		}

		protected abstract boolean accept(O object);

		@Override
		public S next() {
			if (!hasNext())
				throw new NoSuchElementException("should not call next on empty iterator");
			S result = transform(pending);
			pending = null;
			return result;
		}

		@SuppressWarnings("unchecked")
		protected S transform(O pending) {
			return (S) pending;
		}

		@Override
		public void remove() {
			source.remove();
		}
	}

}
