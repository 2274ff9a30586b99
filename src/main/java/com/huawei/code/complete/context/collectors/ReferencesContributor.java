/*
 * Adds reference-style options to an AccessOptionsCollector for its target type: variable
 * references, the base reference, true and false literals and class literals. contribute stops
 * early for a static base outside parameters. fillCollector and handleTarget then deal with
 * boolean returns, Object parameters and java.lang.Class targets. After that it either adds the
 * base reference or looks up scope names by the target and its subtypes, falling back to the plain
 * name and to primitive or boxed counterparts. Each name found must pass isAConstant, acceptRef
 * and the NOT_ACCESSIBLE role check before it is added.
 */
package com.huawei.code.complete.context.collectors;

import com.huawei.code.complete.bundle.ClassDeclaration;
import com.huawei.code.complete.bundle.IClassDeclaration;
import com.huawei.code.complete.context.AccessOptions;
import com.huawei.code.complete.context.ExecutableInvocationContext;
import com.huawei.code.complete.context.IScope;
import com.huawei.code.complete.context.options.BaseRef;
import com.huawei.code.complete.context.options.ClassLiteralAccess;
import com.huawei.code.complete.context.options.LiteralAccess;
import com.huawei.code.complete.context.options.RefAccess;
import com.huawei.code.complete.features.roles.ObjectRoles;
import com.huawei.code.words.Utils;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;

import org.apache.commons.collections4.CollectionUtils;

public class ReferencesContributor implements IAccessContributor {

    public boolean isBroadObject() {
        return broadObject;
    }

    void setBroadObject(boolean broadObject) {
        this.broadObject = broadObject;
    }

    private boolean broadObject;

    @Override
    public void contribute(@Nonnull final AccessOptionsCollector collector) {
        Objects.requireNonNull(collector);

        final ExecutableInvocationContext context = collector.getContext();
        final IScope scope = collector.scope();

        final IClassDeclaration target = collector.getTarget();
        final String name = target.getName();

        if (!collector.inParameters() && context.hasStaticBase()) {
            return;
        }

        // True only when the Object-parameter case in handleTarget has already added its
        // references.
        if (fillCollector(collector, context, scope, target, name)) {
            return;
        }

        final Set<String> targetWithSubTypes = collector.targetWithSubTypes();

        // Outside parameters a base type ends the method: the base reference is added only if the
        // base type is the target or one of its subtypes, and no scope lookup follows.
        if (collector.getContext().getBaseType() != null && !collector.inParameters()) {
            if (targetWithSubTypes.contains(collector.getContext().getBaseType())) {
                // Add base type if we meet it in bundle
                collector.add(new BaseRef(collector.getContext().getBaseType(), collector.scope()
                        .templateArgs(collector.getContext().getBaseName(), collector.getContext().getBaseType()), context.getBaseName()));
            }
            return;
        }

        List<String> possibleOpts;
        // Each lookup runs only when the previous one returned null or empty: target with
        // subtypes, then the target name, then its counterpart types from Types.
        possibleOpts = scope.lookup(targetWithSubTypes, collector);
        if(CollectionUtils.isEmpty(possibleOpts)) {
            possibleOpts = scope.lookup(name, collector);
        }
        if (CollectionUtils.isEmpty(possibleOpts)) {
            // Try fall back to normal after failed primitive lookup
            String s = Types.getNormalByPrimitive(name);
            if (s != null) {
                possibleOpts = scope.lookup(s, collector);
            }
        }

        if (CollectionUtils.isEmpty(possibleOpts)) {
            // Try fall back to primitive after failed normal lookup
            String s = Types.getPrimitiveByNormal(name);
            if (s != null) {
                possibleOpts = scope.lookup(s, collector);
            }
        }

        if(!CollectionUtils.isEmpty(possibleOpts)) {
            for (final String currentOpt : possibleOpts) {
                final String type = scope.getReferenceType(currentOpt);
                // A null reference type skips the name; isAConstant also returns false for a null
                // type.
                if (!isAConstant(currentOpt, type) && type != null) {
                    final RefAccess refAccess = AccessOptions.ref(currentOpt, type, context);
                    if (acceptRef(refAccess, collector)
                            && !collector.roleAccess().hasRole(refAccess, ObjectRoles.NOT_ACCESSIBLE)) {
                        collector.add(refAccess);
                    }
                }
            }
        }
    }

    private boolean fillCollector(final AccessOptionsCollector collector, final ExecutableInvocationContext context,
                                  final IScope scope, final IClassDeclaration target, final String name) {
        if(handleTarget(collector, context, scope, target)) {
            return true;
        }

        if (name != null && name.equals("java.lang.Class")) {
            String prefix = collector.getContext().prefix();
            // A null prefix is replaced by "X", which "Class" does not start with, so it counts as
            // a .class invocation; a prefix such as "Cla" or "" is skipped unless inside
            // parameters.
            if (!"Class".startsWith(prefix != null ? prefix : "X") || collector.inParameters()) {
                // it is an .class invocation
                String superTypeMask = null;
                String rawResultTemplateArgs = collector.getContext().getRawResultTemplateArgs();
                if (rawResultTemplateArgs != null) {
                    int anExtends = rawResultTemplateArgs.indexOf("extends");
                    if (anExtends != -1) {
                        // Keeps the text after "extends" and the character that follows it, e.g.
                        // "? extends java.util.List" yields "java.util.List".
                        superTypeMask = rawResultTemplateArgs.substring((anExtends + "extends".length() + 1));
                    }
                }

                // At the top level with a typed prefix, every public type starting with it that
                // fits the bound is offered; otherwise only the enclosing class, and only when it
                // resolves to a ClassDeclaration.
                if (prefix != null && prefix.length() > 0 && collector.level() == 0 && !collector.inParameters()) {
                    List<IClassDeclaration> allTypesStartingWith = collector.findAllTypesStartingWith(prefix);
                    for (IClassDeclaration c : allTypesStartingWith) {
                        // check types
                        if (superTypeMask == null 
                                || collector.isSubtype(c.getName(), superTypeMask)) {
                            if (c.isPublic()) {
                                collector.add(new ClassLiteralAccess(c));
                            }
                        }
                    }
                } else {
                    if (scope.getEnclosingClassName() != null) {
                        IClassDeclaration resolve = collector.resolve(scope.getEnclosingClassName());
                        if (resolve instanceof ClassDeclaration) {
                            collector.add(new ClassLiteralAccess(resolve));
                        }
                    }
                }
            }
        }
        return false;
    }

    private boolean handleTarget(final AccessOptionsCollector collector, final ExecutableInvocationContext context,
                                 final IScope scope, final IClassDeclaration target) {
        if (target.getName().equals("boolean") && !collector.inParameters()) {
            // Offered only for a return with no base name; the method still goes on and returns
            // false, so normal reference lookup continues.
            if (collector.getContext().isInReturnStatement() && context.getBaseName() == null) {
                collector.add(new LiteralAccess("true", "boolean", 1));
                collector.add(new LiteralAccess("false", "boolean", 1));
            }
        }

        // References declared as Object come first; if there are none, every local or parameter
        // with a known type is offered under its own type, since any of them fits Object.
        if (target.isJavaLangObject() && collector.inParameters()) {
            // Special bundleless case
            final List<String> strings = scope.lookup(Collections.singleton("java.lang.Object"), collector,
                    IScope.ReferenceKind.LOCAL, IScope.ReferenceKind.PARAMETER);
            if (strings.isEmpty()) {
                final Map<String, String> allReferences = scope.getAllReferences();
                for (Map.Entry<String, String> entry : allReferences.entrySet()) {
                    String allReference = entry.getKey();
                    final IScope.ReferenceKind referenceKind = scope.getReferenceKind(allReference);
                    if (!(referenceKind == IScope.ReferenceKind.LOCAL || referenceKind == IScope.ReferenceKind.PARAMETER)) {
                        continue;
                    }
                    String type = entry.getValue();
                    if (type == null) {
                        continue;
                    }
                    RefAccess ref = AccessOptions.ref(allReference, type, context);
                    if (!collector.roleAccess().hasRole(ref, ObjectRoles.NOT_ACCESSIBLE)) {
                        collector.add(ref);
                    }
                }
            } else {
                for (String string : strings) {
                    RefAccess ref = AccessOptions.ref(string, "java.lang.Object", context);
                    if (!collector.roleAccess().hasRole(ref, ObjectRoles.NOT_ACCESSIBLE)) {
                        collector.add(ref);
                    }
                }
            }
            // Returning true makes contribute skip all further lookups.
            return true;
        }
        return false;
    }

    private boolean isAConstant(final String v, final String type) {
        // Needs more than four characters, all upper-case letters, and a type without a dot, e.g.
        // "DEBUG" of type boolean is skipped as a constant while "LOG" is not.
        return v.length() > 4 && Utils.isAllUpperCaseLetters(v)
                && type != null && !type.contains(".");
    }

    @SuppressWarnings("PMD")
    private boolean acceptRef(final RefAccess e, final AccessOptionsCollector collector) {
        final ExecutableInvocationContext context = collector.getContext();

        // References whose scope null estimate is above 0.6 are never offered, even inside
        // parameters.
        if (context.scope().isNull(e.name()) > 0.6) {
            return false;
        }

        if (e.name().equals("serialVersionUID")) {
            return false;
        }

        // Inside parameters every other reference is accepted; the filters below apply only to the
        // top-level completion.
        if(collector.inParameters()) {
            return true;
        }

        // Rejects the variable being assigned, then requires the name to start with the prefix,
        // equal the base name when one is set, and have the same base type as the context.
        if (context.getResultName() != null && context.getResultName().equals(e.name())) {
            return false;
        }

        final String prefix = context.prefix();
        if (prefix != null) {
            final String simpleName = e.name();
            if (!simpleName.startsWith(prefix)) {
                return false;
            }
        }

        final String baseName = context.getBaseName();
        if (baseName != null) {
            final String simpleName = e.name();
            if (!simpleName.equals(baseName)) {
                return false;
            }
        }

        final String baseType = context.getBaseType();
        if (baseType != null) {
            final String name = e.baseType();
            return name.equals(baseType);
        }
        return true;
    }
}
