/*
 * Builds literal and constant argument options. createConstant turns a recorded argument value
 * into a class constant or the null literal. enchantWithLiterals adds variants of single-parameter
 * calls with literal boolean, String or char arguments. createLiteral gives fixed-rated default
 * literals for String and boolean parameter types.
 */
package com.huawei.code.complete.context.parameters;

import com.huawei.code.complete.bundle.ArgumentValuesInfo;
import com.huawei.code.complete.bundle.ClassDeclaration;
import com.huawei.code.complete.bundle.IClassDeclaration;
import com.huawei.code.complete.bundle.TypeUsageFeatures;
import com.huawei.code.complete.context.IAccessOption;
import com.huawei.code.complete.context.IClassResolver;
import com.huawei.code.complete.context.options.ConstantAccess;
import com.huawei.code.complete.context.options.LiteralAccess;
import com.huawei.code.complete.context.options.MethodAccess;
import com.huawei.code.complete.suggestions.impl.RatedOption;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;

public class LiteralUtils {
    /**
     * The value is split at its last dot, so "a.b.C.NAME" resolves class "a.b.C" with the field
     * "NAME". A constant is made only when the class resolves to a ClassDeclaration. Otherwise the
     * exact text "null" becomes a null literal, and anything else returns null.
     */
    static IAccessOption createConstant(IClassResolver collector, TypeUsageFeatures.ArgRecord record) {
        int i = record.value.lastIndexOf('.');
        if (i != -1) {
            IClassDeclaration resolve = collector.resolve(record.value.substring(0, i));
            if (resolve instanceof ClassDeclaration) {
                String name = record.value.substring(i + 1);
                return new ConstantAccess(resolve, name, record.count);
            }
        }
        if (record.value.equals("null")) {
            return new LiteralAccess("null", "null", record.count);
        }
        return null;
    }
    public static List<RatedOption> enchantWithLiterals(@Nonnull List<RatedOption> ratedOptions) {
        Objects.requireNonNull(ratedOptions);
        final ArrayList<RatedOption> result = new ArrayList<>();
        for (RatedOption o1 : ratedOptions) {
            boolean completed = o1.getOption().isCompleted();
            // Boolean and char variants need shouldAdd and a rating below 3.0. The String variant
            // needs only an incomplete option, whatever the rating or list size.
            boolean shouldAdd = ratedOptions.size() == 1 || !completed;
            if (o1.getOption() instanceof MethodAccess) {
                MethodAccess ma = (MethodAccess) o1.getOption();
                String[] parameterTypes = ma.declaration().parameterTypes();
                if (parameterTypes.length == 1) {
                    // Example: a sole, completed setX(boolean) option rated 2.0 yields setX(true),
                    // setX(false) and then the original. At a rating of 3.0 only the original is
                    // kept.
                    if (parameterTypes[0].equals("boolean") && shouldAdd && o1.getRating() < 3.0) {
                        ArrayList<IAccessOption> arrayList = new ArrayList<>();
                        arrayList.add(new LiteralAccess("true", "boolean", 1));
                        // Variants are cloned with the new argument list and carry the original's
                        // rating unchanged.
                        result.add(new RatedOption(ma.clone(arrayList), o1.getRating()));
                        arrayList = new ArrayList<>();
                        arrayList.add(new LiteralAccess("false", "boolean", 1));
                        result.add(new RatedOption(ma.clone(arrayList), o1.getRating()));
                    }
                    if (parameterTypes[0].equals("java.lang.String") && !completed) {
                        ArrayList<IAccessOption> arrayList = new ArrayList<>();
                        arrayList.add(new LiteralAccess("\"\"", "java.lang.String", 1));
                        result.add(new RatedOption(ma.clone(arrayList), o1.getRating()));
                    }
                    if (parameterTypes[0].equals("char") && shouldAdd && o1.getRating() < 3.0) {
                        ArrayList<IAccessOption> arrayList = new ArrayList<>();
                        arrayList.add(new LiteralAccess("''", "char", 1));
                        result.add(new RatedOption(ma.clone(arrayList), o1.getRating()));
                    }
                }
            }
            // The original option is always kept, placed after any variants made from it.
            result.add(o1);
        }
        return result;
    }

    /**
     * Other parameter types give an empty list. The rating of true, 1.06, sits just above that of
     * false, 1.05. The boolean literal count is split with integer division, so a literalCount of
     * 5 gives each literal 2.
     */
    static List<RatedOption> createLiteral(ArgumentValuesInfo argumentValuesInfo, String  ptype) {
        ArrayList<RatedOption> result=new ArrayList<>();
        if (ptype.equals("java.lang.String")) {
            LiteralAccess e = new LiteralAccess("\"\"", ptype, argumentValuesInfo.literalCount);
            result.add(new RatedOption(e, 1.1));
        }
        if (ptype.equals("boolean")) {
            LiteralAccess e = new LiteralAccess("true", ptype, argumentValuesInfo.literalCount / 2);
            result.add(new RatedOption(e, 1.06));
            e = new LiteralAccess("false", ptype, argumentValuesInfo.literalCount / 2);
            result.add(new RatedOption(e, 1.05));
        }
        return result;
    }
}
