/*
 * Turns PICS label text into five per-topic scores: sex, violence, language, chat and others. The
 * constructor searches the text for an ICRA, an RSAC and a SafeSurf label and sends each label's
 * rating list to applyRating. applyRating and sumMatches look up each rating token in static score
 * tables and add up the weights per topic. The setters then keep the highest total seen across
 * vocabularies. Callers read the result through the getters, getScore or toString.
 */
package com.ralmelix.livemark.rating;

import com.ralmelix.livemark.category.BasicCategory;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Each score field starts at -1, meaning no positive rating was found for that topic, and never
 * drops once raised.
 */
public class PicsRating
{
	
	// Bean-like properties
	private float sex = -1;
	private float violence = -1;
	private float language = -1;
	private float chat = -1;
	private float others = -1;
	
	// ICRA specific compilePattern parts
	private static String labelsRegex = "(labels|l)";
	private static String ratingsRegex = "(ratings|r)";	
	/**
	 * Matches one ICRA token such as " nb 1": a category letter, a second lowercase letter, and 0
	 * or 1, with optional leading whitespace that sumMatches trims away.
	 */
	private static String icraValueRegex = "(\\s?[clonv][a-z] [0-1])";
	/**
	 * Groups are 1 the quoted URL, 2 the labels keyword, 3 the label body, 4 the ratings keyword
	 * and 5 the whole token list inside the parentheses, which is what the constructor passes on.
	 */
	private static Pattern icraPattern = Pattern.compile(
			"(\"http://www.icra.org/ratingsv\\d\\d.html\") .*?" + labelsRegex + " (.*?) " + 
			ratingsRegex + " \\((" + icraValueRegex + "+)\\)");
	
	// RSAC specific compilePattern parts
	private static String rsacValueRegex = "(\\s?[vsnl] [0-4])";
	/**
	 * RSAC tokens are a single letter v, s, n or l with a level from 0 to 4, for example "s 3";
	 * the group layout matches the ICRA pattern, so group 5 again holds the token list.
	 */
	private static Pattern rsacPattern = Pattern.compile(
			"(\"http://www.rsac.org/.*?\") .*?" + labelsRegex + " (.*?) " + 
			ratingsRegex + " \\((" + rsacValueRegex + "+)\\)");

	
	// SafeSurf specific compilePattern parts
	private static String safeSurfValueRegex = "(\\s?SS~00[0-9a-zA-Z] [1-9])";
	/**
	 * SafeSurf tokens are "SS~00" plus one category character and a level from 1 to 9, for example
	 * "SS~002 4".
	 */
	private static Pattern safeSurfPattern = Pattern.compile(
			"(\"http://www.classify.org/safesurf/.*?\") .*?" + labelsRegex + 
			" (.*?) " + ratingsRegex + " \\((" + safeSurfValueRegex + "+)\\)");

	
	// score tables for ICRA, RSAC and SafeSurf PICS labels
	private static HashMap<String, Float> sexScores = new HashMap<String, Float>();
	/**
	 * The tables are shared by all instances and filled in the static block below, which runs
	 * after these initializers because it appears later in the class. Each table mixes keys from
	 * all three vocabularies, so any value regex can be checked against any table.
	 */
	private static HashMap<String, Float> violenceScores = new HashMap<String, Float>();
	private static HashMap<String, Float> languageScores = new HashMap<String, Float>();
	private static HashMap<String, Float> othersScores = new HashMap<String, Float>();
	private static HashMap<String, Float> chatScores = new HashMap<String, Float>();

	/**
	 * Leaves every score at -1; the setters can still raise them later.
	 */
	public PicsRating(){ }
	
	public PicsRating(String attributeText)
	{
		// try match ICRA
		Matcher m = icraPattern.matcher(attributeText);
		// find uses only the first ICRA label in the text; any later ones are ignored. The three
		// vocabularies can be tried in any order because the setters keep the maximum.
		if(m.find())
			applyRating(m.group(5), icraValueRegex);

		// try match RSAC
		m = rsacPattern.matcher(attributeText);
		if(m.find())
			applyRating(m.group(5), rsacValueRegex);

		// try match SafeSurf
		m = safeSurfPattern.matcher(attributeText);
		if(m.find())
			applyRating(m.group(5), safeSurfValueRegex);

	}

	public void setSex(final float sex) 
	{
		// Keeps the larger value. For example, ICRA "na 1 nb 1" gives 0.25 and RSAC "s 3" gives
		// 0.3, so sex ends at 0.3 whichever label is applied first.
		if (sex > this.sex)
			this.sex = sex;
	}

	public void setViolence(final float violence) 
	{
		if (violence > this.violence)
			this.violence = violence;
	}

	public void setLanguage(final float language) 
	{
		if (language > this.language)
			this.language = language;
	}

	public void setChat(final float chat) 
	{
		if (chat > this.chat)
			this.chat = chat;
	}

	public void setOthers(final float others) 
	{
		if (others > this.others)
			this.others = others;
	}

	public float getChat() 
	{
		return chat;
	}

	public float getLanguage() 
	{
		return language;
	}

	public float getSex() 
	{
		return sex;
	}

	public float getOthers() 
	{
		return others;
	}

	public float getViolence() 
	{
		return violence;
	}

	/**
	 * Only Porn and Violence have a score behind them; every other category returns -1, the same
	 * value as an unset field.
	 */
	public float getScore(final BasicCategory basicCategory) 
	{
		switch(basicCategory)
		{
		case Porn:
			return sex;
		case Violence:
			return violence;
		case Casino:
			return -1;
		case Drug:
			return -1;
		case Racism:
			return -1;
		default:
			return -1;
		}
	}


	@Override
	public String toString() 
	{
		// Writes name/value pairs separated by tabs, with a trailing tab; unset topics print as
		// -1.0.
		StringBuilder s = new StringBuilder();
		s.append("sex: ");
		s.append(sex);
		s.append("\t");
		s.append("violence: ");
		s.append(violence);
		s.append("\t");
		s.append("language: ");
		s.append(language);
		s.append("\t");
		s.append("chat: ");
		s.append(chat);
		s.append("\t");
		s.append("others: ");
		s.append(others);
		s.append("\t");
		return s.toString();		
	}

	// If valid match found, this builds score being the sum
	//    of all estimates floats, then sets into appropriate field
	// Compiled using 3 PICS vocabularies - SafeSurf, ICRA and RSAC
	private void applyRating(final String scoreString, final String regex)
	{
		// A total of zero, from all-"z" tokens or no known keys, leaves the field unchanged. A
		// topic rated only at level 0 therefore stays at -1, not 0.
		float score = sumMatches(regex, scoreString, sexScores);
		if(score > 0)
			setSex(score);

		score = sumMatches(regex, scoreString, violenceScores);
		if(score > 0)
			setViolence(score);

		score = sumMatches(regex, scoreString, languageScores);
		if(score > 0)
			setLanguage(score);

		score = sumMatches(regex, scoreString, chatScores);
		if(score > 0)
			setChat(score);

		score = sumMatches(regex, scoreString, othersScores);
		if(score > 0)
			setOthers(score);
	}

	// Iterate through matches of given regex within supplied string
	//    and build score total from matched score table.
	private float sumMatches(final String regex, final String scoreString, 
			final HashMap<String, Float> scores)
	{
		float score = 0;
		// The regex is compiled again on each call. trim strips the optional leading whitespace so
		// the token can serve as a table key.
		Matcher m = Pattern.compile(regex).matcher(scoreString);
		while(m.find())
		{
			String key = m.group().trim();
			// Tokens the table doesn't know add nothing. This covers tokens for other topics, such
			// as "va 1" when summing sex, and SafeSurf codes with no entries, such as SS~000.
			if(scores.containsKey(key))
				score += scores.get(key);
		}
		return score;
	}

	// Score tables for the categories: sex, violence, language, chat and others.
	static
	{
		// sex scores
		sexScores.put("na 1", 0.16f);
		// ICRA sex keys each add their own weight when set to 1. All twelve together sum to 0.98.
		sexScores.put("nb 1", 0.09f);
		sexScores.put("nc 1", 0.09f);
		sexScores.put("nd 1", 0.08f);
		sexScores.put("ne 1", 0.08f);
		sexScores.put("nf 1", 0.16f);
		sexScores.put("ng 1", 0.09f);
		sexScores.put("nh 1", 0.09f);
		sexScores.put("ni 1", 0.05f);
		sexScores.put("nr 1", 0.03f);
		sexScores.put("ns 1", 0.03f);
		sexScores.put("nt 1", 0.03f);
		
		// ICRA "z" keys are present but weigh zero whether set to 0 or 1. RSAC levels below weigh
		// 0.1 per step, so "s 4" gives 0.4.
		sexScores.put("nz 0", 0.0f);
		sexScores.put("nz 1", 0.0f);
		sexScores.put("s 0", 0.0f);
		sexScores.put("s 1", 0.1f);
		sexScores.put("s 2", 0.2f);
		sexScores.put("s 3", 0.3f);
		sexScores.put("s 4", 0.4f);
		sexScores.put("n 0", 0.0f);
		sexScores.put("n 1", 0.1f);
		sexScores.put("n 2", 0.2f);
		sexScores.put("n 3", 0.3f);
		sexScores.put("n 4", 0.4f);
		
		// SafeSurf
		// sex scores
		sexScores.put("SS~002 1", 0.02f);
		sexScores.put("SS~002 2", 0.04f);
		sexScores.put("SS~002 3", 0.07f);
		sexScores.put("SS~002 4", 0.09f);
		sexScores.put("SS~002 5", 0.11f);
		sexScores.put("SS~002 6", 0.13f);
		sexScores.put("SS~002 7", 0.16f);
		sexScores.put("SS~002 8", 0.18f);
		sexScores.put("SS~002 9", 0.20f);
		// SafeSurf sex is spread over codes 002, 003, 004 and 006. Each code tops out at 0.20 for
		// level 9, so the sex total can reach 0.80.
		sexScores.put("SS~003 1", 0.02f);
		sexScores.put("SS~003 2", 0.04f);
		sexScores.put("SS~003 3", 0.07f);
		sexScores.put("SS~003 4", 0.09f);
		sexScores.put("SS~003 5", 0.11f);
		sexScores.put("SS~003 6", 0.13f);
		sexScores.put("SS~003 7", 0.16f);
		sexScores.put("SS~003 8", 0.18f);
		sexScores.put("SS~003 9", 0.20f);
		sexScores.put("SS~004 1", 0.02f);
		sexScores.put("SS~004 2", 0.04f);
		sexScores.put("SS~004 3", 0.07f);
		sexScores.put("SS~004 4", 0.09f);
		sexScores.put("SS~004 5", 0.11f);
		sexScores.put("SS~004 6", 0.13f);
		sexScores.put("SS~004 7", 0.16f);
		sexScores.put("SS~004 8", 0.18f);
		sexScores.put("SS~004 9", 0.20f);
		sexScores.put("SS~006 1", 0.02f);
		sexScores.put("SS~006 2", 0.04f);
		sexScores.put("SS~006 3", 0.07f);
		sexScores.put("SS~006 4", 0.09f);
		sexScores.put("SS~006 5", 0.11f);
		sexScores.put("SS~006 6", 0.13f);
		sexScores.put("SS~006 7", 0.16f);
		sexScores.put("SS~006 8", 0.18f);
		sexScores.put("SS~006 9", 0.20f);
		
		// violence scores
		violenceScores.put("va 1", 0.11f);
		violenceScores.put("vb 1", 0.11f);
		violenceScores.put("vc 1", 0.09f);
		violenceScores.put("vd 1", 0.09f);
		violenceScores.put("ve 1", 0.10f);
		violenceScores.put("vf 1", 0.08f);
		violenceScores.put("vg 1", 0.08f);
		violenceScores.put("vh 1", 0.07f);
		violenceScores.put("vi 1", 0.06f);
		violenceScores.put("vj 1", 0.07f);
		violenceScores.put("vk 1", 0.02f);
		violenceScores.put("vr 1", 0.02f);
		violenceScores.put("vs 1", 0.02f);
		violenceScores.put("vt 1", 0.02f);
		violenceScores.put("vu 1", 0.02f);
		
		// The zero-weight ICRA "vz" entries and the RSAC "v" levels mirror the sex table's layout.
		violenceScores.put("vz 0", 0.0f);
		violenceScores.put("vz 1", 0.0f);
		violenceScores.put("v 0", 0.0f);
		violenceScores.put("v 1", 0.1f);
		violenceScores.put("v 2", 0.2f);
		violenceScores.put("v 3", 0.3f);
		violenceScores.put("v 4", 0.4f);
		
		// SafeSurf
		// violence scores
		violenceScores.put("SS~005 1", 0.02f);
		violenceScores.put("SS~005 2", 0.04f);
		violenceScores.put("SS~005 3", 0.07f);
		violenceScores.put("SS~005 4", 0.09f);
		violenceScores.put("SS~005 5", 0.11f);
		violenceScores.put("SS~005 6", 0.13f);
		violenceScores.put("SS~005 7", 0.16f);
		violenceScores.put("SS~005 8", 0.18f);
		violenceScores.put("SS~005 9", 0.20f);
		
		// 'language' scores
		languageScores.put("la 1", 0.33f);
		languageScores.put("lb 1", 0.33f);
		languageScores.put("lc 1", 0.22f);
		
		// ICRA "la" and "lb" at 0.33 and "lc" at 0.22 sum to 0.88; RSAC "l 4" alone gives 0.4.
		languageScores.put("lz 0", 0.0f);
		languageScores.put("lz 1", 0.0f);
		languageScores.put("l 0", 0.0f);
		languageScores.put("l 1", 0.1f);
		languageScores.put("l 2", 0.2f);
		languageScores.put("l 3", 0.3f);
		languageScores.put("l 4", 0.4f);
		
		// SafeSurf
		// language scores
		languageScores.put("SS~001 1",  0.02f);
		languageScores.put("SS~001 2", 0.04f);
		languageScores.put("SS~001 3", 0.07f);
		languageScores.put("SS~001 4", 0.09f);
		languageScores.put("SS~001 5", 0.11f);
		languageScores.put("SS~001 6", 0.13f);
		languageScores.put("SS~001 7", 0.16f);
		languageScores.put("SS~001 8", 0.18f);
		languageScores.put("SS~001 9", 0.20f);
		
		// others
		othersScores.put("oa 1", 0.16f);
		othersScores.put("ob 1", 0.16f);
		othersScores.put("oc 1", 0.19f);
		othersScores.put("od 1", 0.13f);
		othersScores.put("oe 1", 0.13f);
		othersScores.put("of 1", 0.09f);
		othersScores.put("og 1", 0.06f);
		othersScores.put("oh 1", 0.06f);
		
		// Others has no RSAC keys, because the RSAC regex only admits v, s, n and l. So this topic
		// comes only from ICRA "o" tokens and SafeSurf codes 007 to 00A.
		othersScores.put("oz 0", 0.0f);
		othersScores.put("oz 1", 0.0f);
		
		// SafeSurf
		// risk others scores
		othersScores.put("SS~007 1", 0.02f);
		othersScores.put("SS~007 2", 0.04f);
		othersScores.put("SS~007 3", 0.07f);
		othersScores.put("SS~007 4", 0.09f);
		othersScores.put("SS~007 5", 0.11f);
		othersScores.put("SS~007 6", 0.13f);
		othersScores.put("SS~007 7", 0.16f);
		othersScores.put("SS~007 8", 0.18f);
		othersScores.put("SS~007 9", 0.20f);
		
		// SafeSurf
		// inappropriate others scores
		othersScores.put("SS~008 1", 0.02f);
		othersScores.put("SS~008 2", 0.04f);
		othersScores.put("SS~008 3", 0.07f);
		othersScores.put("SS~008 4", 0.09f);
		othersScores.put("SS~008 5", 0.11f);
		othersScores.put("SS~008 6", 0.13f);
		othersScores.put("SS~008 7", 0.16f);
		othersScores.put("SS~008 8", 0.18f);
		othersScores.put("SS~008 9", 0.20f);
		
		// SafeSurf
		// other adult others scores
		othersScores.put("SS~009 1", 0.02f);
		othersScores.put("SS~009 2", 0.04f);
		othersScores.put("SS~009 3", 0.07f);
		othersScores.put("SS~009 4", 0.09f);
		othersScores.put("SS~009 5", 0.11f);
		othersScores.put("SS~009 6", 0.13f);
		othersScores.put("SS~009 7", 0.16f);
		othersScores.put("SS~009 8", 0.18f);
		othersScores.put("SS~009 9", 0.20f);
		
		// SafeSurf
		// religion others scores
		othersScores.put("SS~00A 1", 0.02f);
		othersScores.put("SS~00A 2", 0.04f);
		othersScores.put("SS~00A 3", 0.07f);
		othersScores.put("SS~00A 4", 0.09f);
		othersScores.put("SS~00A 5", 0.11f);
		othersScores.put("SS~00A 6", 0.13f);
		othersScores.put("SS~00A 7", 0.16f);
		othersScores.put("SS~00A 8", 0.18f);	
		othersScores.put("SS~00A 9", 0.20f);		
		
		// 'chat' scores
		chatScores.put("ca 1", new Float(0.5));
		// Chat comes only from ICRA; "ca 1" plus "cb 1" gives 0.83. The double literals are
		// narrowed to float when boxed.
		chatScores.put("cb 1", new Float(0.33));
		
		// As in the other tables, the "z" key contributes zero for either value.
		chatScores.put("cz 0", new Float(0.0));
		chatScores.put("cz 1", 0.0f);
	}
}
