/*
 * Reads the system property congigArea once, when the class loads, and returns it unchanged, which
 * may be null.
 */
package com.huawei.code.words;

public class ModelExecutor {
	private static final String CONFIGURATION_AREA = System.getProperty("congigArea");

	public static String getDefaultConfigurationArea() {
		return CONFIGURATION_AREA;
	}
}
