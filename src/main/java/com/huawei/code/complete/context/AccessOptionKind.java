package com.huawei.code.complete.context;

/**
 * Format of access expression.
 */
public enum AccessOptionKind {
    /**
     * The declaration order fixes ordinal and compareTo order.
     */
    IDENTIFIER, // simple identifier option.
    NEW,        //new <TYPE> option
    STATIC,     // static property call
    METHOD,     // call of method with arguments
    MULTI,      // multi-expression
    LITERAL     // literal
}
