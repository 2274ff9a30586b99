/*
 * Access option that returns an IConstructorAccess for a given notNeedsNew flag.
 */
package com.huawei.code.complete.context.options;

import com.huawei.code.complete.context.IAccessOption;

public interface IConstructorAccess extends IAccessOption {
    IConstructorAccess withNotNeedsNew(boolean notNeedsNew);
}
