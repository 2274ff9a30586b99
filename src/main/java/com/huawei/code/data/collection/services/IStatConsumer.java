/*
 * Receives method uses one at a time. It may reject whole projects and may release resources
 * afterwards.
 */
package com.huawei.code.data.collection.services;

import com.huawei.code.data.collection.partial.ast.Project;

public interface IStatConsumer {
    void update(MethodUse e);
    default void cleanup() {}
    default boolean startProject(Project project) { return true;}
}
