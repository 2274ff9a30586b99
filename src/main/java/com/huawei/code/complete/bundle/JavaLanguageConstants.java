package com.huawei.code.complete.bundle;

import javax.lang.model.SourceVersion;

public class JavaLanguageConstants {
    /**
     * True for the reserved words of Java and the literals true, false and null.
     */
    public static boolean isJavaKeyword(String word) {
        return word != null && SourceVersion.isKeyword(word);
    }
}
