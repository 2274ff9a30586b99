/*
 * Keeps every report in memory, appending timestamped lines to one builder for errors and one for
 * actions, readable whole through getErrors and getUsage.
 */
package com.huawei.code.ast.usagedata.impl;

public class UsageDataStringReporter extends AbstractUsageDataReporter {

    private final StringBuilder usageBuilder;

    private final StringBuilder errorBuilder;

    public UsageDataStringReporter() {
        usageBuilder = new StringBuilder();
        errorBuilder = new StringBuilder();
    }

    @Override
    protected void reportErrorString(String errorString) {
        // Entries are concatenated with no separator between them.
        errorBuilder.append(getTimestampStr()).append(errorString);
    }

    @Override
    protected void reportActionString(String actionString) {
        usageBuilder.append(getTimestampStr()).append(actionString);
    }

    public String getErrors() {
        return errorBuilder.toString();
    }

    public String getUsage() {
        return usageBuilder.toString();
    }

}
