package com.huawei.code.complete.bundle;

import com.huawei.code.complete.util.ObjectUtil;

import java.util.Map;

import javax.annotation.Nullable;

/**
 * Return statsistical information about bigrams.
 */
public class BiStatProvider implements IBiStatData {
	private BiStatProvider() {
	}

	/**
	 * Holder of the lazily created singleton.
	 */
	private static class LazyHolder {
		private static final BiStatProvider INSTANCE = new BiStatProvider();
	}

	/**
	 * Gets the static instance of the BiStatProvider class.
	 *
	 * @return the singeleton instance
	 */
	public static IBiStatData getInstance() {
		return LazyHolder.INSTANCE;
	}

	/**
	 * Read once, when the singleton is built. Outer keys are the key argument, and inner keys are
	 * "first.second".
	 */
	private final Map<String, Map<String, Integer>> bigrams = (Map<String, Map<String, Integer>>) ObjectUtil
			.loadFromStream(BiStatProvider.class.getResourceAsStream("/b2.dat"));

	@Override
	public int getCount(@Nullable String key, @Nullable String first, @Nullable String second) {
		Map<String, Integer> map = bigrams.get(key);
		if (map != null) {
			// Null arguments become the text "null", so first "a" with a null second looks up
			// "a.null".
			Integer value = map.get(first + "." + second);
			if (value != null) {
				return value;
			}
		}
		// -1 marks a missing pair, so it stays distinct from a stored count of zero.
		return -1;
	}
}
