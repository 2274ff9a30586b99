/*
 * Proposes a name for a foreach loop variable from the element type and the iterated variable's
 * name. It tries, in order, the singular of a plural list name, then the type's simple name with
 * its first letter lowercased, then the type's last camel-case word in lower case with a growing
 * number appended. A candidate is rejected if the scope already references it or it is a Java
 * keyword.
 */
package com.huawei.code.complete.naming;

import com.huawei.code.complete.bundle.JavaLanguageConstants;
import com.huawei.code.complete.context.IScope;
import com.huawei.code.complete.context.collectors.Types;

import java.util.Objects;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;

/**
 * Name suggester for foreach loop identifiers
 */
public class LoopVarNaming {
    public static final String PRIMITIVE_LOOP_VAR = "current";
    public static final int MIN_PLURAL_LEN = 3;

    public static String getForeachVariableName(@Nonnull IScope scope, @Nonnull String iteratedType, @Nonnull String listVarName) {
        Objects.requireNonNull(scope);
        Objects.requireNonNull(listVarName);
        Objects.requireNonNull(iteratedType);
        // '$' becomes '.' so that a nested class such as Outer$Inner reduces to Inner. Generic
        // arguments are cut off before the simple name is taken.
        String typeName = iteratedType.replace('$', '.');
        int angleIndex = typeName.indexOf('<');
        if (angleIndex != -1) {//remove <> section
            typeName = typeName.substring(0, angleIndex);
        }
        String baseOption = typeName.substring(typeName.lastIndexOf('.') + 1);
        if (Types.isPrimitive(baseOption)) {
            baseOption = PRIMITIVE_LOOP_VAR;
        }
        String curOption = baseOption;
        if (curOption.length() > 1) {
            // Each uppercase letter cuts the string there and restarts the scan at index 1,
            // because i = 0 is followed by ++i. This leaves the last camel-case word, so
            // "ArrayList" becomes "List".
            for(int i = 1; i < curOption.length(); ++i) {
                if (Character.isUpperCase(curOption.charAt(i))) {
                    curOption = curOption.substring(i);
                    i = 0;
                }
            }
        }
        // A plural list name such as "items" yields "item". "this" also ends in s and is longer
        // than three chars, so it is excluded. A clashing reference or a keyword blocks this
        // proposal.
        if (listVarName.length() > MIN_PLURAL_LEN && listVarName.endsWith("s") && !"this".equals(listVarName)) {
            String proposal = listVarName.substring(0, listVarName.length() - 1);
            if (!isNotAcceptableVariable(scope, proposal)) {
                return proposal;
            }
        }
        // ArrayList gives "arrayList". If that is taken, the fallback below tries "list", then
        // "list1", "list2", and so on.
        String referenceName = Character.toLowerCase(baseOption.charAt(0)) + baseOption.substring(1);
        if (!isNotAcceptableVariable(scope, referenceName)) {
            return referenceName;
        }
        String variable = StringUtils.lowerCase(curOption);
        String result = variable;
        int num = 1;
        // The counter only stops once the scope lacks the name and the name is not a keyword.
        while(isNotAcceptableVariable(scope, result)) {
            result = variable + num++;
        }
        return result;
    }

    private static boolean isNotAcceptableVariable(IScope scope, String variable) {
        return scope.hasReference(variable) || JavaLanguageConstants.isJavaKeyword(variable);
    }
}
