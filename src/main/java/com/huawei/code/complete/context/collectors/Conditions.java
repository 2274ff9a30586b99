/*
 * Accepts same-type options only at depth 0 outside parameters; the declaration argument is not
 * consulted.
 */
package com.huawei.code.complete.context.collectors;

import com.huawei.code.complete.bundle.IClassDeclaration;

public class Conditions {
  static boolean  acceptSameType(IClassDeclaration declaration, AccessOptionsCollector collector) {
    return collector.level() == 0 && !collector.inParameters();
  }
}
