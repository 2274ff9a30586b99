/*
 * Holds one public string constant, CURRENT, that other code can share.
 */
package com.huawei.code.ast;

public class ExpressionConstants {

    public static final String CURRENT = "$current$";

}
