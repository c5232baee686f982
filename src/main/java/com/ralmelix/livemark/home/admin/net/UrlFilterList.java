package com.ralmelix.livemark.home.admin.net;

import app.annotation.NonNull;
import com.ralmelix.exception.MessageException;
import com.ralmelix.serial.TypeRegistry;
import com.ralmelix.livemark.home.admin.UserRegistry;
import com.garvivel.core.CoreResources;
import com.store.entity.DynamicType;
import com.store.entity.Entity.Key;
import com.store.entity.EntityList;
import com.jalnedor.resources.ResourceManager;

import java.io.Serializable;
import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds a profile's URL rules, each a regex marked allowed or blocked, and a "use" flag from
 * ToggleableEntity that switches the list on or off.
 */
public class UrlFilterList extends ToggleableEntity<UrlFilterList> {

	/*
	 * Regex parts used to convert textual websites into match patterns.
	 */
    private static final String SCHEME_HTTPS = "https";
	private static final String SCHEME_SEPARATOR = "://";
	private static final String ALNUM_WILDCARD = "[a-zA-Z0-9]*";
	private static final String PORT_PATTERN = ":([0-9]{1,5})";
	private static final String SUBDOMAIN_PATTERN = "([-a-zA-Z0-9]*\\.)*";
	private static final String PATH_PATTERN = "[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*";
	private static final String TLD_PATTERN = "com|fr|org|edu|gov|((co|ac|org)\\.)+uk|net|" +
			"xxx|coop|int|biz|info|jobs|mobi|name|tel|ca|de|jp|((edu|gov)\\.)+au|ru|ch|it|us|nl|se|" +
			"br|be|at|gr|hk|hr|hu|ir|kr|in|lt|lu|mo|mc|no|es|eu|mil|cn|nz|mm|mg|pro|travel|museum|" +
			"dk|ac|ad|ae|aero|af|ag|ai|al|an|ao|aq|ar|arpa|(gov\\.)+as|at|aw|ax|az|" +
			"ba|bb|bd|bg|bh|bi|bj|bm|bn|bo|bs|bt|((co|org)\\.)+bw|((gov|mil|com|of)\\.)+by|((com|net|org|edu|gov)\\.)+bz|" +
			"cat|cc|(gov\\.)+cd|ci|ck|(gov\\.)+cm|co|ar|cu|cv|(gov\\.)+cx|cy|" +
			"fi|" +
			"cz|za|dj|" +
			"th|dm|do|dz|ec|ee|eg|er|et|fj|fk|fm|fo|ga|gd|ge|gf|gg|gh|gi|gl|gm|pf|pg|ph|pl|sk|" +
			"pr|ps|pt|ro|kp|tf|tv|gn";
	/**
	 * Host check for toUrlPattern: the host must end in a label, a dot and one of the listed TLDs,
	 * with an optional port of 1 to 5 digits. The trailing $ makes lookingAt cover the whole host,
	 * and case is ignored.
	 */
	private static final Pattern DOMAIN_PATTERN = Pattern.compile(".*([^\\.]+)\\.(" + TLD_PATTERN + ")(:([0-9]{1,5}))?$", Pattern.CASE_INSENSITIVE);

	protected static final ResourceManager resources = CoreResources.resources;

	static {
		registerTypes();
	}

	/*
	 * Model:
	 */

	public static final DynamicType.Field.ValueSource<UrlRule> ruleSource = new DynamicType.Field.ValueSource<UrlRule>() {
		@Override
		public UrlRule produce() {
			// Rules created by the field machinery belong to the default login key until a caller
			// sets an owner.
			return new UrlRule(UserRegistry.DEFAULT_LOGIN_KEY);
		}
	};

	public static final DynamicType.Field.ValueSource<EntityList<UrlRule>> entriesFactory =
			new DynamicType.Field.ValueSource<EntityList<UrlRule>>() {
				@Override
				public EntityList<UrlRule> produce() {
					return new EntityList<UrlRule>();
				}
			};

	/**
	 * Field "entries": lists come from entriesFactory and their elements from ruleSource.
	 */
	public static final DynamicType.NestedField<EntityList<UrlRule>> entriesProperty =
	            DynamicType.NestedField.of("entries", entriesFactory, UrlRule.class, ruleSource,
					EntityList.class);

	public static void registerTypes() {
		// Registers this type under id 20 and then UrlRule, so both types are known once this
		// class is initialised.
		TypeRegistry.register(20, UrlFilterList.class);
		UrlRule.registerTypes();
	}

	public static void getFields(DynamicType.FieldSet fields) {
		fields.add(entriesProperty);
	}

	public UrlFilterList() {}

	public UrlFilterList(@NonNull Key key) {
		super(key);
	}

	public UrlFilterList(@NonNull UserAccount account, @NonNull EntityList<UrlRule> entries, boolean use) {
		super(account);
		setEntries(entries);
		setUse(use);
	}

	// --------------------------------------------------------------------------

	public EntityList<UrlRule> setEntries(@NonNull EntityList<UrlRule> entries) {
		return setValue(entriesProperty, entries);
	}

	@NonNull
	public EntityList<UrlRule> getEntries() {
		return getValue(entriesProperty);
	}

	// --------------------------------------------------------------------------

	public boolean isAllowed(URI uri) {
		// Only allowed rules are checked, so a URI can be both allowed and blocked at once.
		return findMatch(uri, true) != null;
	}

	public boolean isBlocked(URI uri) {
		return findMatch(uri, false) != null;
	}


	/**
	 * Each rule's URI is compiled as a regex on every call and must match the whole ASCII form of
	 * the URI. The first rule in list order with the requested flag wins. Returns null when the
	 * list is empty or nothing matches. A rule whose text is not a valid regex makes
	 * Pattern.compile throw.
	 */
	public UrlRule findMatch(URI uri, boolean allowed) {
		String uriText = uri.toASCIIString();
		for (UrlRule urlRule : getEntries()) {
			Pattern pattern = Pattern.compile(urlRule.getUri());
			Matcher matcher = pattern.matcher(uriText);
			if (urlRule.getAllowed().equals(allowed) && matcher.matches()) {
				return urlRule;
			}
		}
		return null;
	}

	// --------------------------------------------------------------------------
	// Data manipulation methods
	// --------------------------------------------------------------------------

	public void resetEntries() {
		getEntries().clear();
		getFieldStates().reset(new DynamicType.Field<?>[] { entriesProperty });
	}

	public void addAllowedDomain(String domain) {
		// Throws MessageException "CustomList.domainRequired" when the domain does not end in a
		// known TLD.
		addAllowedPattern(toUrlPattern(domain));
	}

	public void addAllowedPattern(String pattern) {
		addEntry(pattern, true);
	}

	public void addBlockedDomain(String domain) {
		addBlockedPattern(toUrlPattern(domain));
	}

	public void addBlockedPattern(String pattern) {
		addEntry(pattern, false);
	}

	/**
	 * Duplicates are found by pattern text, ignoring case and the allowed flag. A pattern already
	 * blocked cannot also be allowed. The error names the existing entry's side and shows the
	 * pattern with its wildcards stripped. The new rule is owned by this list's key.
	 */
	private void addEntry(String uri, boolean blockedOrAllowed) {
		UrlRule rule = new UrlRule(getKey(), uri, blockedOrAllowed);
		UrlRule entry = findEntry(rule.getUri());
		if (entry == null) {
			getEntries().add(rule);
			getFieldStates().markDirty(entriesProperty);
		} else {
			throw new MessageException(entry.getAllowed() ? "CustomList.already.white" : "CustomList.already.black",
					 	stripPattern(uri));
		}
	}


	private UrlRule findEntry(String uri) {
		for (UrlRule entry : getEntries()) {
			if (entry.getUri().equalsIgnoreCase(uri)) {
				return entry;
			}
		}
		return null;
	}

	/**
	 * Formats the given input as a URI regex pattern. Where <code>input</code> is url.com, the result looks like:
	 *
	 * <pre>
	 * 		[a-zA-Z0-9]*://([-a-zA-Z0-9]*\.)*url.com[-a-zA-Z0-9+&amp;@#/%?=~_|!:,.;]*
	 * </pre>
	 * <p>
	 * The subdomain part is only prepended when the host contains fewer than two dots.
	 */
	public static String toUrlPattern(String url) {

		String scheme;
		StringBuilder result = new StringBuilder();

		// Protocol
		int schemeIndex = url.indexOf(SCHEME_SEPARATOR);
		int schemeLength;
		// An index of 0 (empty scheme) is treated like no scheme, so any alphanumeric scheme
		// matches.
		if (schemeIndex <= 0) {
			scheme = ALNUM_WILDCARD;
			schemeLength = 0;
		} else {
			// An explicit scheme is copied into the regex exactly as typed.
			scheme = url.substring(0, schemeIndex);
			schemeLength = schemeIndex + SCHEME_SEPARATOR.length();
		}
		result.append(scheme).append(SCHEME_SEPARATOR);

		// The host
		url = url.substring(schemeLength); // truncate '<scheme>://'
		int indexPath = url.indexOf('/'); // first slash in the path/domain
		if (indexPath < 0) {
			indexPath = url.length();
		}
		// test the domain (port either not present or accepted)
		String domain = url.substring(0, indexPath);
		Matcher matchDomain = DOMAIN_PATTERN.matcher(domain);
		// Rejects hosts without a recognised TLD, e.g. "localhost" or "url.zz".
		if (!matchDomain.lookingAt()) {
			throw new MessageException("CustomList.domainRequired", url);
		} else if (SCHEME_HTTPS.equalsIgnoreCase(scheme)) {
			assert indexPath == matchDomain.end() : "Should be the same"; // ensured by the pattern
			url = url.substring(0, indexPath); // drop any path
		}

		// Count the number of dots in the host
		int domainDots = 0;
		for (int i = 0; i < url.length(); i++) {
			switch (url.charAt(i)) {
				case '.':
					domainDots++;
					break;
				case '/':
					// Setting i to the length ends the loop after the increment.
					i = url.length(); // short cut for loop exit
					break;
			}
		}

		// Append the subdomain matching part if the filter does not give a subdomain
		if (domainDots < 2) {
			result.append(SUBDOMAIN_PATTERN);
		}
		result.append(url);
		result.append(PATH_PATTERN);

		return result.toString();
	}

	/**
	 * Strips out matching pattern parts of a given match pattern.
	 *
	 * @see #toUrlPattern(String)
	 */
	public static String stripPattern(String pattern) {
		return pattern.replace(ALNUM_WILDCARD + SCHEME_SEPARATOR, "")
				.replace(SUBDOMAIN_PATTERN, "")
				.replace(PATH_PATTERN, "");
	}

	/**
	 * A rule entry in an {@link UrlFilterList}.
	 */
	public static class UrlRule extends ProfileEntity<UrlRule> implements Serializable {

		static {
			// Registers type id 32 when this class is initialised.
			registerTypes();
		}

		/*
		 * Model:
		 */
		
		public static final DynamicType.Field<String> uriProperty = new DynamicType.Field<String>("uri", String.class);
		public static final DynamicType.Field<Boolean> allowedProperty = new DynamicType.Field<Boolean>("allowed", Boolean.class);

		public static void registerTypes() {
			TypeRegistry.register(32, UrlRule.class);
		}

		public static void getFields(DynamicType.FieldSet fields) {
			fields.add(uriProperty);
			fields.add(allowedProperty);
		}

		public UrlRule() {}

		/** 
		 * Creates a new rule for the given profile key.
		 */
		public UrlRule(Key profileKey) {
			super(profileKey);
		}

		/**
		 * Creates an URLRule for the given URI pattern and allowed status (blocked/allowed), for the given owner.
		 *
		 * @param profileKey The key of the profile owning this rule.
		 * @param uri             An URI pattern
		 * @param allowed         Is it allowed or blocked?
		 */
		public UrlRule(Key profileKey, String uri, boolean allowed) {
			this(profileKey);
			setUri(uri);
			setAllowed(allowed);
		}

		public void setAllowed(boolean allowed) {
			setValue(allowedProperty, allowed);
		}

		public Boolean getAllowed() {
			return getValue(allowedProperty);
		}

		public String getUri() {
			return getValue(uriProperty);
		}

		public void setUri(String uri) {
			setValue(uriProperty, uri);
		}
	}

}
