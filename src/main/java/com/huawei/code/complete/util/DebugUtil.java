package com.huawei.code.complete.util;

import java.lang.management.ManagementFactory;

/**
 * Debug mode: set by the system property smartassist.debug=true, or by a JVM started with a
 * debugging agent.
 */
public class DebugUtil {
    private static final boolean DEBUG = Boolean.getBoolean("smartassist.debug")
            || ManagementFactory.getRuntimeMXBean().getInputArguments().stream()
                    .anyMatch(a -> a.startsWith("-agentlib:jdwp") || a.startsWith("-Xrunjdwp") || a.equals("-Xdebug"));

    public static boolean isDebug() {
        return DEBUG;
    }
}
