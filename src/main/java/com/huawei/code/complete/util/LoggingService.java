/*
 * Error-logging overloads that all delegate to the three-argument form, which writes to the SLF4J
 * logger of the given class and then reports the same message and throwable to the usage-data
 * reporter.
 */
package com.huawei.code.complete.util;

import com.huawei.code.ast.usagedata.UsageDataService;

import org.slf4j.LoggerFactory;

public class LoggingService {

	/**
	 * The message comes from getMessage(), which may be null.
	 */
	static void error(Throwable t) {
		error(LoggingService.class, t.getMessage(), t);
	}

	static void error(Class<?> loggerClass, Throwable t) {
		error(loggerClass, t.getMessage(), t);
	}
	
	static void error(Class<?> loggerClass, String msg) {
		error(loggerClass, msg, null);
	}

	static void error(String msg) {
		error(LoggingService.class, msg, null);
	}

	static void error(String msg, Throwable t) {
		error(LoggingService.class, msg, t);
	}

	static void error(Class<?> loggerClass, String msg, Throwable t) {
		LoggerFactory.getLogger(loggerClass).error(msg, t);

		UsageDataService.getInstance().getUsageDataReporter().reportError(t, msg);
	}
}
