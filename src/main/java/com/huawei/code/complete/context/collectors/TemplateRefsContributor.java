/*
 * Proposes completion options by following references whose generic template arguments could
 * produce the requested result type. When the context has a base name and the caret is not inside
 * parameters, only that base reference is searched. Otherwise every reference in scope is scanned,
 * filtered by the typed prefix, and each one whose template arguments might match is searched.
 * Results come from the inherited findReferencesFrom, which calls back into accept, matchType and
 * resolveMethodType. Those callbacks read the prefix, context, collector and baseType fields, so
 * contribute must set them before any search starts.
 */
package com.huawei.code.complete.context.collectors;

import com.huawei.code.complete.bundle.IClassDeclaration;
import com.huawei.code.complete.bundle.MethodDeclaration;
import com.huawei.code.complete.context.AccessOptions;
import com.huawei.code.complete.context.BasicScope;
import com.huawei.code.complete.context.IAccessOption;
import com.huawei.code.complete.context.TemplateArgs;
import com.huawei.code.complete.context.options.BaseRef;
import com.huawei.code.complete.context.options.RefAccess;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Search for all possible calls from all available references of generic types that are known.
 */
public class TemplateRefsContributor extends DirectChainContributor {

    /**
     * Method names rejected by accept, so no chain ever steps through clone or toString.
     */
    private static final Set<String> TO_BAN = new HashSet<>();

    static {
        TO_BAN.add("clone");
        TO_BAN.add("toString");
    }

    /**
     * When true, matchType also accepts a type that the collector reports as a subtype of the
     * wanted name. The no-argument constructor leaves this false.
     */
    private final boolean allowSubTypes;


    public TemplateRefsContributor(boolean allowSubTypes) {
        this.allowSubTypes = allowSubTypes;
    }

    public TemplateRefsContributor() {
        this.allowSubTypes = false;
    }

    @Override
    protected boolean accept(MethodDeclaration method) {
        return !TO_BAN.contains(method.getName());
    }

    @Override
    public void contribute(@Nonnull AccessOptionsCollector collector) {
        Objects.requireNonNull(collector);
        // The prefix is stored in the field for the callbacks and also kept in a local so the
        // lambda below can capture it.
        String prefix = this.prefix = collector.getContext().prefix();
        this.context = collector.getContext();
        this.collector = collector;
        baseName = collector.getContext().getBaseName();
        // cleanup splits the raw base type into a type and its argument part; only the type is
        // kept in baseType.
        final BasicScope.TypeAndArg cleanup = BasicScope.cleanup(collector.getContext().getBaseType());
        baseType = cleanup.type;
        String resultType = collector.getTarget().getName();
        Set<String> potentialRefs = new LinkedHashSet<>();

        // A non-empty base name restricts the search to that one reference. The method returns
        // after this branch whether or not anything matched, so the scope-wide scan below never
        // runs in that case.
        if (baseName != null && baseName.length() > 0 && !collector.inParameters()) {
            TemplateArgs templateArgs = context.scope().templateArgs(baseName, baseType);
            if (baseType != null) {
                BaseRef baseRef = new BaseRef(baseType, templateArgs, context.getBaseName());
                if (templateArgs != null) {
                    if (!collector.inParameters()) {
                        if (templateArgs.potentiallyMatch(resultType, collector)) {
                            ArrayList<IAccessOption> localOptions = new ArrayList<>(findReferencesFrom(baseRef, collector.resolve(resultType), 0, 0));
                            localOptions.forEach(collector::add);
                        }
                    }
                }
            }
            return;
        }
        // Outside parameters, a non-null prefix keeps only reference names that start with it. The
        // LinkedHashSet keeps scope order and drops duplicate names.
        collector.scope().getAllReferences().forEach((key, value) -> {
            if (prefix != null && !collector.inParameters()) {
                if (!key.startsWith(prefix)) {
                    return;
                }
            }
            TemplateArgs templateArgs = collector.scope().templateArgs(key, value);
            if (templateArgs != null) {
                if (templateArgs.potentiallyMatch(resultType, collector)) {
                    potentialRefs.add(key);
                }
            }
        });
        if (!potentialRefs.isEmpty()) {
            for (String potentialRef : potentialRefs) {
                // The type is looked up again in the context scope, and references with no known
                // type are skipped.
                String type = context.scope().getReferenceType(potentialRef);
                if (type != null) {
                    RefAccess refAccess = AccessOptions.ref(potentialRef, type, context);

                    ArrayList<IAccessOption> localOptions =
                        new ArrayList<>(findReferencesFrom(refAccess, collector.resolve(resultType), 0, 0));
                    localOptions.forEach(collector::add);
                }
            }
        }
    }

    @Override
    protected boolean matchType(String name, String type) {
        // The subtype check runs only when the inherited match fails and allowSubTypes is set.
        boolean ret = super.matchType(name, type);
        if (!ret) {
            if (allowSubTypes) {
                if (collector.isSubtype(type, name)) {
                    return true;
                }
            }
        }
        return ret;
    }

    @Override
    protected String resolveMethodType(IAccessOption refAccess, MethodDeclaration method,
                                       IClassDeclaration initial) {
        // Only a method declared to return exactly java.lang.Object, reached through a RefAccess,
        // gets generic patching. The reference's template arguments are resolved from scope. If
        // the method is declared in a class other than initial, adaptTemplateArgs maps those
        // arguments onto the declaring class. patchMethodReturn then yields the concrete return
        // type. Every other case goes to the parent with a null initial class.
        String type = method.getType();
        boolean equals = type != null && type.equals("java.lang.Object");
        if (refAccess instanceof RefAccess && equals) {
            RefAccess refAccess1 = (RefAccess) refAccess;
            TemplateArgs resolve = refAccess1.resolve(context.scope());
            if (resolve != null) {
                final IClassDeclaration obj = method.declaringClass();
                if (!initial.equals(obj)) { //then we need to patch templateArgs from object to target
                    resolve = obj.adaptTemplateArgs(resolve, initial);
                }
                return resolve.patchMethodReturn(method);
            }
        }
        return super.resolveMethodType(refAccess, method, null);
    }

}
