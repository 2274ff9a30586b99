package com.huawei.code.words;

import com.huawei.code.types.LimitedLinkedHashMap;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.atteo.evo.inflector.English;

/**
 * Splits identifiers into lowercase words and scores how closely two names match by the words they
 * share.
 */
public class BasicWordExtractor {

	/**
	 * Only the first matching entry is stripped, so order matters: "new " comes before "new" so
	 * that "new Foo" also loses its space.
	 */
	private static final String[] PREFIX = { "get", "is", "create", "read", "write", "has", "new ", "new" };

	private static final int CACHE_SIZE = 10_000;

	/**
	 * Used when prefixes are removed; CACHEP holds results without prefix removal. Both are keyed
	 * by the raw input string, marked when it is split as a constant.
	 */
	private static final Map<String, Set<String>> CACHEWP = new LimitedLinkedHashMap<>(100, 0.5f, true, CACHE_SIZE);

	private static final Map<String, Set<String>> CACHEP = new LimitedLinkedHashMap<>(100, 0.5f, true, CACHE_SIZE);

	public static Set<String> getWords(@Nonnull String wrds) {
		return getWords(wrds, true, false);
	}

	public static Set<String> getWords(@Nonnull String wrds, boolean removePrefix, boolean constant) {
		Objects.requireNonNull(wrds);
		Set<String> finalWords;
		Map<String, Set<String>> cache = removePrefix ? CACHEWP : CACHEP;
		String initialWords = constant ? wrds + "\u0000c" : wrds;
		if (cache.containsKey(initialWords)) {
			// Returns a copy because callers such as innerMatch remove words from the set they get
			// back.
			return new LinkedHashSet<>(cache.get(initialWords));
		}
		if (wrds.startsWith(".")) {
			wrds = wrds.substring(1);
		}
		// Strips one prefix at most, e.g. "getName" becomes "Name" and then "name".
		if (removePrefix) {
			for (String curPrefix : PREFIX) {
				if (wrds.startsWith(curPrefix)) {
					wrds = wrds.substring(curPrefix.length());
					break;
				}
			}
		}
		int lastIds = 0;
		finalWords = constant ? splitConstant(wrds) : splitWrds(wrds, lastIds);

		// An empty input yields no words, so the empty string is added here and removed again just
		// below; the result is then empty.
		if (finalWords.isEmpty()) {
			finalWords.add(StringUtils.lowerCase(wrds));
		}

		finalWords.remove("");
		// Drops prefix words that were split out on their own, e.g. "is" from "value_is".
		if (removePrefix) {
			for (String s : PREFIX) {
				finalWords.remove(s);
			}
		}
		// The cached set itself is never handed out; both return paths copy it.
		cache.put(initialWords, finalWords);
		return new LinkedHashSet<>(finalWords);

	}

	/**
	 * Collects runs of uppercase letters outside parentheses; any other character ends a run.
	 * "MAX_VALUE(X)" gives "max" and "value". Without such runs it falls back to a camel-case
	 * split, then to the input unchanged.
	 */
	private static Set<String> splitConstant(String prefix) {
		LinkedHashSet<String> finalWords = new LinkedHashSet<>();
		int level = 0;
		StringBuilder current = new StringBuilder();
		for (int i = 0; i < prefix.length(); i++) {
			char c = prefix.charAt(i);
			if (c == '(')
				level++;
			if (c == ')')
				level--;
			if (level == 0 && Character.isUpperCase(c)) {
				current.append(c);
			} else {
				if (current.length() > 0) {
					finalWords.add(StringUtils.lowerCase(current.toString()));
					current = new StringBuilder();
				}
			}
		}
		if (current.length() > 0)
			finalWords.add(StringUtils.lowerCase(current.toString()));
		if (finalWords.isEmpty()) {
			String[] splitted = StringUtils.splitByCharacterTypeCamelCase(prefix);
			for (String string : splitted) {
				if (!string.isEmpty())
					finalWords.add(StringUtils.lowerCase(string));
			}
		}
		if (finalWords.isEmpty())
			finalWords.add(prefix);
		return finalWords;
	}

	/**
	 * Splits at '.', '_' and lowercase-to-uppercase steps, skipping text inside parentheses.
	 * Uppercase runs stay together: "parseXMLFile" gives "parse" and "xmlfile", and "foo(bar).baz"
	 * gives "foo" and "baz".
	 */
	private static Set<String> splitWrds(String wrds, int lastIds) {
		Set<String> finalWords = new LinkedHashSet<>();
		boolean prevLower = true;
		int level = 0;

		for (int i = 0; i < wrds.length(); i++) {
			char c = wrds.charAt(i);
			if (c == '(')
				level++;

			if (c == ')')
				level--;

			if (level != 0)
				continue;

			if (c == '.' || c == '_') {
				String ms = wrds.substring(lastIds, i);
				finalWords.add(toWord(ms));
				lastIds = i + 1;
				prevLower = true;
				continue;
			}
			if (Character.isUpperCase(c)) {
				if (prevLower) {
					if (i > lastIds) {
						String ms = wrds.substring(lastIds, i);
						finalWords.add(toWord(ms));
						lastIds = i;
					}
				} else {
					if (i == 1) {
						lastIds = i;
					}
				}
				prevLower = false;
			} else {
				prevLower = true;
			}
		}
		// When parentheses are unbalanced, the trailing fragment is dropped.
		if (level == 0 && lastIds < wrds.length()) {
			String ms = wrds.substring(lastIds);
			finalWords.add(toWord(ms));
		}
		return finalWords;
	}

	private static String toWord(String ms) {
		ms = StringUtils.substringBefore(ms, "(");
		ms = StringUtils.lowerCase(ms);
		return ms;
	}

	public static double match(@Nullable String resultName, @Nullable String name, @Nullable String remove) {
		return innerMatch(resultName, name, remove);
	}

	/**
	 * Returns 0 for null or identical names, 1.0 when one is the other plus "s", and otherwise a
	 * score from shared words.
	 */
	public static double innerMatch(@Nullable String resultName, @Nullable String name, @Nullable String remove) {
		if (resultName == null || name == null)
			return 0;
		if (resultName.startsWith("this.")) {
			resultName = resultName.substring("this.".length());
		}
		if (name.startsWith("this.")) {
			name = name.substring("this.".length());
		}
		double sum = 0;
		if (resultName.equals(name)) {
			return 0;
		}
		if (name.equals(resultName + "s")) {
			return 1.0;
		}
		if (resultName.equals(name + "s")) {
			return 1.0;
		}
		if (remove != null) {
			// strip generic arguments and package name
			int i = remove.indexOf('<');
			if (i > 0) {
				remove = remove.substring(0, i);
			}
			i = remove.lastIndexOf('.');
			if (i > 0) {
				remove = remove.substring(i + 1);
			}
		}
		Set<String> words = getWords(name);
		Set<String> wss = getWords(resultName);
		if (remove != null) {
			Set<String> toRemove = getWords(remove);
			words.removeAll(toRemove);
			wss.removeAll(toRemove);
		}

		String s1 = StringUtils.lowerCase(resultName);

		// A short name counts as a full match when it equals one word of the other, e.g. "user"
		// against "currentUser".
		if (words.contains(s1))
			return 1.0;
		// With num at 0, only the first word of resultName may earn the half point for a matching
		// initial letter.
		int num = 0;
		// Copied before plural forms are added, so the added forms never count as unmatched.
		HashSet<String> notmatched = new LinkedHashSet<>(words);

		if (name.endsWith("s") && resultName.endsWith("s")) {
			addPluralSingular(words, wss);
		}

		sum = getSum(remove, words, wss, sum, num, notmatched);

		return handleNumbers(resultName, words, s1, sum, notmatched);

	}

	private static void addPluralSingular(Set<String> words, Set<String> wss) {
		ArrayList<String> extras = new ArrayList<>();
		if (words.size() > 1 || wss.size() > 1) {
			for (String s : words) {
				if (s.length() >= 3) {
					if (!s.endsWith("s")) {
						extras.add(English.plural(s));
					} else {
						extras.add(s.substring(0, s.length() - 1));
					}
				}
			}
		}
		words.addAll(extras);
	}

	private static final Set<String> SHORT_EXCEPTIONS_TOMATCH = new HashSet<>();
	static {
		SHORT_EXCEPTIONS_TOMATCH.add("x");
		SHORT_EXCEPTIONS_TOMATCH.add("y");
		SHORT_EXCEPTIONS_TOMATCH.add("id");
	}

	/**
	 * Words of two characters or fewer score nothing unless listed in SHORT_EXCEPTIONS_TOMATCH.
	 */
	private static double getSum(String remove, Set<String> words, Set<String> otherWords, double sum, int num,
			Set<String> notmatched) {
		for (String m : otherWords) {
			if (m.length() <= 2 && !SHORT_EXCEPTIONS_TOMATCH.contains(m)) {
				continue;
			}
			if (words.contains(m)) {
				int i = new ArrayList<>(notmatched).indexOf(m);
				notmatched.remove(m);
				if (notmatched.size() > 4) {
					if (i != -1 && i <= 1 || i >= words.size() - 1) {
						sum++;
					}
				} else {
					sum++;
				}
			}
		}
		for (String m : otherWords) {
			if (m.length() == 1) {
				if (num == 0) {
					for (String w : notmatched) {
						if (w.length() > 0 && w.charAt(0) == m.charAt(0)) {
							if (remove != null && StringUtils.lowerCase(remove).charAt(0) == w.charAt(0)) {
								continue;
							}
							sum += 0.5;
							break;
						}
					}
				}
			}

			num++;
		}
		return sum;
	}

	private static double handleNumbers(String resultName, Set<String> words, String s1, double sum,
			Set<String> notmatched) {
		// Two shared words score 2+1+2 = 5, plus 4 when every word of name was matched; "userName"
		// against "nameUser" therefore scores 9.
		if (sum > 0) {
			if (sum >= 2) {
				sum++;
			}
			if (sum > 1.2)
				sum += 2;
			if (words.size() > 1 && notmatched.isEmpty()) {
				sum += 4;
			}
			return sum;
		}
		// Treats a one- or two-letter name as an abbreviation: "fn" against "fileName" scores 1.0
		// because the initials are in order.
		if (s1.length() < 3 && s1.length() == words.size()) {
			int i = 0;
			for (String w : words) {
				if (w.length() == 0)
					return 0;
				if (w.charAt(0) != s1.charAt(i))
					return 0;
				i++;
			}
			return 1.0;
		}

		int c = 0;

		for (String m : words) {
			// resultName is not lowercased, so "username" against "userName" finds both "user" and
			// "name" and scores 0.8.
			if (m.length() > 2 && resultName.contains(m)) {
				c++;
			}
		}
		if (c > 1)
			return 0.8;
		return 0;
	}
}
