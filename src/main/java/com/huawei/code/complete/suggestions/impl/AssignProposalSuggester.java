/*
 * Builds assignment suggestions of the form target field = source, where the target is a field
 * reached through a reference and the source is a boolean literal, a matching parameter, a
 * zero-argument getter on a parameter, or a field of a parameter. suggest picks the references:
 * either the context's base reference or, when there is none, non-parameter scope references and
 * uppercase-prefixed class names matching the typed prefix. addFromRef filters each reference's
 * fields, and handleEntry pairs each field with parameters. Every target string produced is
 * recorded in a shared set that callers can read through usedFields.
 */
package com.huawei.code.complete.suggestions.impl;

import com.huawei.code.complete.bundle.FieldDeclaration;
import com.huawei.code.complete.bundle.IClassDeclaration;
import com.huawei.code.complete.bundle.MethodDeclaration;
import com.huawei.code.complete.context.AccessOptions;
import com.huawei.code.complete.context.ExecutableInvocationContext;
import com.huawei.code.complete.context.IAccessOption;
import com.huawei.code.complete.context.IScope;
import com.huawei.code.complete.context.InstanceAccessCollector;
import com.huawei.code.complete.context.options.BaseRef;
import com.huawei.code.complete.context.options.FieldOnBase;
import com.huawei.code.complete.context.options.LiteralAccess;
import com.huawei.code.complete.context.options.RefAccess;
import com.huawei.code.complete.suggestions.AssignmentSuggestion;
import com.huawei.code.complete.suggestions.ISuggestion;
import com.huawei.code.complete.suggestions.ISuggestionService;
import com.huawei.code.words.BasicWordExtractor;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;

/**
 * Suggests assignments to fields of a reference from boolean literals and matching parameters
 */
public class AssignProposalSuggester implements ISuggestionService {

    /**
     * Suggestion strings of every assignment target created so far; it grows across suggest calls
     * and nothing in this class clears it.
     */
    protected Set<String> fields = new LinkedHashSet<String>();
    private final InstanceAccessCollector collector;

    public AssignProposalSuggester(@Nonnull InstanceAccessCollector collector) {
        this.collector = Objects.requireNonNull(collector);
    }

    @Override
    public List<ISuggestion> suggest(@Nonnull ExecutableInvocationContext ctx) {
        Objects.requireNonNull(ctx);
        ArrayList<ISuggestion> results = new ArrayList<ISuggestion>();
        IScope scope = ctx.scope();
        Map<String, String> allReferences = scope.getAllReferences();
        // A known base type means the user already typed a receiver, so only that receiver's
        // fields are offered.
        String baseType = ctx.getBaseType();
        if (baseType != null) {
            BaseRef ref = new BaseRef(baseType, scope.templateArgs(ctx.getBaseName(), baseType), ctx.getBaseName());
            addFromRef(ctx, results, scope, allReferences, ref);
        } else {
            String prefix = ctx.prefix();
            if (prefix != null) {
                for (Map.Entry<String, String> entry : allReferences.entrySet()) {
                    String allReference = entry.getKey();
                    // Parameters are skipped as targets here because handleEntry uses them only as
                    // assignment sources.
                    if (allReference.startsWith(prefix) && scope.getReferenceKind(allReference) != IScope.ReferenceKind.PARAMETER) {
                        RefAccess refAccess = AccessOptions.ref(allReference, entry.getValue(), ctx);
                        // The collector's context, not ctx, is passed on, so accessibility checks,
                        // the base-name test and the final-field method check inside addFromRef
                        // use that context.
                        addFromRef(collector.context(), results, scope, allReferences, refAccess);
                    }
                }
                // A prefix such as "Co" (length above 1, uppercase first letter) is also treated
                // as the start of a class name, so static fields of matching classes can be
                // offered.
                if (prefix.length() > 1 && Character.isUpperCase(prefix.charAt(0))) {
                    List<IClassDeclaration> allStarting = collector.findAllStarting(prefix);
                    // Only up to 19 matching classes are expanded, which keeps a short or common
                    // prefix from producing a flood of suggestions.
                    if (allStarting.size() < 20) {
                        for (IClassDeclaration iClassDeclaration : allStarting) {
                            // The class name serves as both reference name and type, so addFromRef
                            // sees a name equal to the simple name and keeps only static fields.
                            RefAccess refAccess = AccessOptions.ref(iClassDeclaration.getName(), iClassDeclaration.getName(), ctx);
                            addFromRef(collector.context(), results, scope, allReferences, refAccess);
                        }
                    }
                }
            }
        }
        return results;
    }

    public Set<String> usedFields() {
        return fields;
    }

    /**
     * Resolves the reference's type, keeps fields that fit the static/final rules and are
     * accessible, and appends suggestions to results; an unresolvable type adds nothing.
     */
    protected void addFromRef(ExecutableInvocationContext ctx, List<ISuggestion> results, IScope scope, Map<String, String> allReferences, RefAccess ref) {
        IClassDeclaration resolve = collector.resolve(ref.baseType());
        if (resolve == null) {
            return;
        }
        String name = ref.name();
        String baseName = ctx.getBaseName();
        // The reference is treated as a type rather than an instance when its name contains a dot
        // or equals the class's simple name or the context's base name; for a ref named "Config"
        // resolving to class Config, only static fields pass.
        boolean staticFields = StringUtils.contains(name, ".");
        staticFields = staticFields || StringUtils.equalsAny(resolve.getSimpleName(), name, baseName);
        FieldDeclaration[] fields = resolve.getFields();
        for (FieldDeclaration f : fields) {
            String type = f.getType();
            if (!staticFields || f.isStatic()) {
                if (f.isFinal()) {
                    // Final fields pass only when there is no method name, or the method is named
                    // like the enclosing class (a constructor). Otherwise this field is skipped.
                    String methodName = ctx.scope().getMethodName();
                    if (methodName != null) {
                        String enclosingClassName = ctx.scope().getEnclosingClassName();
                        if (enclosingClassName == null) {
                            continue;
                        }
                        IClassDeclaration enclosingDeclaration = collector.resolve(enclosingClassName);
                        if (enclosingDeclaration == null) {
                            continue;
                        }
                        if (!enclosingDeclaration.getSimpleName().equals(methodName)) {
                            continue;
                        }
                    }
                }
                if (f.isAccessible(ctx)) {
                    // A boolean field gets two fixed suggestions, one assigning true and one
                    // assigning false, before any parameter-based ones.
                    if ("boolean".equals(type)) {
                        FieldOnBase fieldOnBase = new FieldOnBase(ref, f, 1);
                        results.add(createAssignSuggestion(fieldOnBase, new LiteralAccess("true", "boolean", 1)));
                        results.add(createAssignSuggestion(fieldOnBase, new LiteralAccess("false", "boolean", 1)));
                    }
                    for (Map.Entry<String, String> entry : allReferences.entrySet()) {
                        handleEntry(ctx, results, scope, ref, f, type, entry);
                    }

                }
            }
        }

    }

    /**
     * Adds suggestions that assign field f from a single parameter entry: the parameter directly,
     * one of its matching getters, or one of its matching fields; non-parameter entries add
     * nothing.
     */
    private void handleEntry(ExecutableInvocationContext ctx, List<ISuggestion> results, IScope scope, RefAccess ref, FieldDeclaration f, String type, Map.Entry<String, String> entry) {
        String allReference = entry.getKey();
        if (scope.getReferenceKind(allReference) != IScope.ReferenceKind.PARAMETER) {
            return;
        }
        String refType = entry.getValue();
        if (refType.equals(type)) {
            // A parameter is used directly only when its type string equals the field type and its
            // name equals the field name or scores above 0.6 in the word matcher.
            if (allReference.equals(f.getName()) || BasicWordExtractor.match(f.getName(), allReference, null) > 0.6) {
                FieldOnBase fieldOnBase = new FieldOnBase(ref, f, 1);
                results.add(createAssignSuggestion(fieldOnBase, AccessOptions.ref(allReference, type, ctx)));
            }
        }
        IClassDeclaration declaration = collector.resolve(refType);
        if (declaration == null) {
            return;
        }
        // Lower-cased property names of all public get-prefixed methods, used below so a field
        // already exposed by a getter is not suggested twice.
        Set<String> propNames = new LinkedHashSet<String>();
        for (MethodDeclaration md : declaration.getAllMethods(collector)) {
            String declaredName = md.getName();
            if (md.isPublic() && declaredName.startsWith("get")) {
                // For getUserName this gives "UserName", stored as "username"; it is added even
                // when the getter has parameters or does not match, so it still hides a same-named
                // field.
                String props = md.getName().substring(3);
                propNames.add(StringUtils.lowerCase(props));
                if (md.parameterCount() == 0) {
                    if (props.equalsIgnoreCase(f.getName()) || BasicWordExtractor.match(f.getName(), props, null) > 0.6) {
                        // The getter's return type may be the field type itself or a subtype of
                        // it, so a getter returning a subclass can fill a field of the superclass
                        // type.
                        if (md.getType().equals(f.getType()) || collector.isSubtype(md.getType(), f.getType())) {
                            FieldOnBase fieldOnBase = new FieldOnBase(ref, f, 1);
                            RefAccess refAccess = AccessOptions.ref(allReference, refType, ctx);
                            results.add(createAssignSuggestion(fieldOnBase, AccessOptions.newCall(refAccess, md)));
                        }
                    }
                }
            }
        }
        // This runs after the getter loop, so propNames is complete by the time each parameter
        // field is checked against it.
        for (FieldDeclaration fieldDeclaration : declaration.getFields()) {
            if (fieldDeclaration.getType().equals(type)) {
                boolean acceptField = fieldDeclaration.isAccessible(ctx);
                if (acceptField) {
                    if (!propNames.contains(StringUtils.lowerCase(fieldDeclaration.getName()))) {
                        if (fieldDeclaration.getName().equals(f.getName()) || BasicWordExtractor.match(f.getName(), fieldDeclaration.getName(), null) > 0.6) {
                            FieldOnBase fieldOnBase = new FieldOnBase(ref, f, 1);
                            RefAccess refAccess = AccessOptions.ref(allReference, refType, ctx);
                            results.add(createAssignSuggestion(fieldOnBase, new FieldOnBase(refAccess, fieldDeclaration, 1)));
                        }
                    }
                }
            }

        }

    }

    /**
     * Wraps target and source as suggestions with a fixed rating of 1.0 and records the target
     * string in the fields set before returning the assignment.
     */
    private ISuggestion createAssignSuggestion(IAccessOption targetOption, IAccessOption sourceOption) {
        RatedOption rated =new RatedOption(targetOption, 1.0);
        ISuggestion variable = targetOption.toSuggestion(rated);
        fields.add(variable.suggestionString());
        return new AssignmentSuggestion(variable
                , sourceOption.toSuggestion(new RatedOption(sourceOption, 1.0)));
    }
}
