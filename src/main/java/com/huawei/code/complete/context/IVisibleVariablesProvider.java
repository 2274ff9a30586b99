package com.huawei.code.complete.context;

/**
 * Interface for parameters to find out if a variable is known at place where we complete.
 *
 */
public interface IVisibleVariablesProvider {

    /**
     * True when the identifier is known where completion runs.
     */
    boolean isVisible(String id);
}
