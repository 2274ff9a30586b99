/*
 * Counts how often each word occurs, in a word-to-count map filled from a text file by the
 * constructor, grown through the add methods, or loaded once as a shared instance from the
 * /unigrams.dat classpath resource. pairs turns the map into Pair objects sorted by descending
 * count, and purge, topN, save and toString all build on that order. The running total in sum is
 * changed here only by the add methods and is not stored when the object is serialized.
 */
package com.huawei.code.words;

import com.huawei.code.complete.util.ObjectUtil;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

public class UnigramTable implements Serializable {
	private static final long serialVersionUID = 1L;

	public static class Pair implements Comparable<Pair>, Serializable {
		private static final long serialVersionUID = -2588706938679682757L;

		@Override
		public String toString() {
			return word + ":" + count;
		}

		public Pair(int count, @Nullable String word) {
			super();
			this.count = count;
			this.word = word;
		}

		public int count;
		public String word;

		@Override
		public int compareTo(@Nonnull Pair arg0) {
			Objects.requireNonNull(arg0);
			// Orders by count alone, so Comparator.reverseOrder() in pairs and purge puts the
			// highest count first, and equal counts keep the map's iteration order.
			return this.count - arg0.count;
		}

		@Override
		public boolean equals(@Nullable Object objct) {
			if (this == objct)
				return true;
			if (!(objct instanceof Pair))
				return false;
			Pair pair = (Pair) objct;
			return count == pair.count && Objects.equals(word, pair.word);
		}

		@Override
		public int hashCode() {
			return Objects.hash(count, word);
		}

	}

	protected Map<String, Integer> counts = new HashMap<>();

	@SuppressFBWarnings(value = "SE_TRANSIENT_FIELD_NOT_RESTORED", justification = "Workis. Don't touch it.")
	public transient int sum = -1;

	void add(String s) {
		Integer integer = counts.get(s);
		if (integer == null)
			integer = 0;
		sum++;
		counts.put(s, integer + 1);
	}

	public Collection<String> keys() {
		return counts.keySet();
	}

	void add(String s, int cnt) {
		Integer integer = counts.get(s);
		if (integer == null)
			integer = 0;
		sum += cnt;
		counts.put(s, integer + cnt);
	}

	public UnigramTable(@Nonnull String path) {
		Objects.requireNonNull(path);
		try (BufferedReader stream = new BufferedReader(new FileReader(path));) {
			while (true) {
				String readLine = stream.readLine();
				if (readLine == null)
					break;
				if (readLine.startsWith("===="))
					continue;
				// Each line other than the ==== separators must hold at least two space-separated
				// fields. The second field is the word, and each line adds exactly 1 to it, so the
				// line "3 foo" read twice gives foo:2.
				String[] split = readLine.split(" ");
				String w = split[1];
				Integer integer = counts.get(w);
				if (integer == null) {
					counts.put(w, 1);
				} else {
					counts.put(w, integer + 1);
				}
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}

	}

	private static class LazyHolder {
		/**
		 * Built on the first getInstance call, when the JVM initializes this holder class; later
		 * calls return the same object.
		 */
		private static final UnigramTable INSTANCE = (UnigramTable) ObjectUtil
				.loadFromStream(UnigramTable.class.getResourceAsStream("/unigrams.dat"));
	}

	public static UnigramTable getInstance() {
		return LazyHolder.INSTANCE;
	}

	void purge(int i) {
		// Keeps only the i highest counts and leaves sum unchanged; i must not exceed the number
		// of entries, or subList throws.
		counts = counts.entrySet().stream().map(e -> new Pair(e.getValue(), e.getKey()))
				.sorted(Comparator.reverseOrder()).collect(Collectors.toList()).subList(0, i).stream()
				.collect(Collectors.toMap(e -> e.word, e -> e.count));
	}

	String[] topN(int num) {
		List<Pair> ps = pairs();
		String[] array = new String[num];
		// num must not exceed the number of words, since ps.get(i) throws past the end.
		for (int i = 0; i < num; i++) {
			array[i] = ps.get(i).word;
		}
		return array;
	}

	public List<Pair> pairs() {
		return counts.entrySet().stream().map(e -> new Pair(e.getValue(), e.getKey())).sorted(Comparator.reverseOrder())
				.collect(Collectors.toCollection(ArrayList::new));
	}

	Integer get(String m) {
		return counts.get(m);
	}

	int getOrZero(String m) {
		// Tries the lowercased word first, then the exact spelling: with only Foo:3 stored,
		// getOrZero("Foo") misses "foo" and then finds 3.
		return Optional.ofNullable(counts.get(StringUtils.lowerCase(m)))
				.orElseGet(() -> counts.getOrDefault(m, 0));
	}

	void save(String path) throws FileNotFoundException {
		try (PrintStream printStream = new PrintStream(path)) {
			pairs().forEach(p -> printStream.println(p.word + ":" + p.count));
		}

	}

	@Override
	public String toString() {
		if (counts.size() < 10) {
			return pairs().toString();
		}
		return pairs().subList(0, 3).toString() + "...";
	}

	public boolean isEmpty() {
		return counts.isEmpty();
	}
}
