/*
 * Proposes fields of references in scope and, for int targets, array lengths, but only at
 * collector level 0 and outside parameter position. contribute filters each scope reference by
 * prefix and base name, resolves its type, and passes it to processDeclaration. There, on "this."
 * with the enclosing type, matching fields become plain references. Otherwise they become
 * FieldAccess options on the reference, kept when the field name fits the expected result name or
 * one of the owner's variable names, or when no target type is known.
 */
package com.huawei.code.complete.context.collectors;

import com.huawei.code.complete.bundle.FieldDeclaration;
import com.huawei.code.complete.bundle.IClassDeclaration;
import com.huawei.code.complete.bundle.UnknownClass;
import com.huawei.code.complete.context.InstanceAccessCollector;
import com.huawei.code.complete.context.options.ConstantAccess;
import com.huawei.code.complete.context.options.FieldAccess;
import com.huawei.code.complete.context.options.RefAccess;
import com.huawei.code.words.BasicWordExtractor;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nonnull;

import org.apache.commons.collections4.ListUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Offers fields of the references from {@link AccessOptionsCollector#scope()}'s getAllReferences
 */
public class FieldContributor implements IAccessContributor {

    /**
     * Reference name for the current instance: it exposes non-public fields, and as a base name it
     * lifts the prefix filter.
     */
    public static final String THIS_LINK = "this";
    /**
     * Supplies variable names used for matching when the context gives no result name.
     */
    private final InstanceAccessCollector owner;

    public FieldContributor(@Nonnull InstanceAccessCollector owner) {
        Objects.requireNonNull(owner);
        this.owner = owner;
    }

    @Override
    public void contribute(@Nonnull AccessOptionsCollector collector) {
        Objects.requireNonNull(collector);
        String resultType = Optional.ofNullable(collector.getTarget()).map(IClassDeclaration::getName).orElse(null);
        String baseName = collector.getContext().getBaseName();
        String prefix = collector.getContext().prefix();
        if (!collector.inParameters()) {
            if (collector.level() == 0) {
                Map<String, String> allReferences = collector.scope().getAllReferences();

                for (Map.Entry<String, String> entry : allReferences.entrySet()) {
                    String refName = entry.getKey();
                    String type = entry.getValue();

                    if (type == null) {
                        continue;
                    }

                    // && binds tighter than ||. A reference is skipped when both base name and
                    // target type are known, or when it misses the prefix and the base is not
                    // "this".
                    if (baseName != null && resultType != null || prefix != null && !refName.startsWith(prefix) && !THIS_LINK.equals(baseName)) {
                        continue;
                    }

                    IClassDeclaration declaration = collector.resolve(type);

                    // With an int target, an array reference such as arr also yields arr.length.
                    if (Types.isArray(type) && StringUtils.equals("int", resultType)) {
                        ConstantAccess constantAccess = new ConstantAccess(new UnknownClass(refName), "length", 100);
                        collector.add(constantAccess);
                    }

                    processDeclaration(declaration, collector, refName);
                }
            }
        }
    }

    /**
     * Fields must be public unless the reference is "this", and their type must equal the target
     * exactly when a target is known.
     */
    private void processDeclaration(IClassDeclaration declaration, AccessOptionsCollector collector, String refName) {
        String resultType = Optional.ofNullable(collector.getTarget()).map(IClassDeclaration::getName).orElse(null);
        String resultName = collector.getContext().getResultName();
        String baseName = collector.getContext().getBaseName();
        String baseType = collector.getContext().getBaseType();
        String prefix = collector.getContext().prefix();

        FieldDeclaration[] fields = declaration.getFields();
        for (FieldDeclaration fieldDeclaration : fields) {
            if (!fieldDeclaration.isPublic() && !refName.equals(THIS_LINK)) {
                continue;
            }

            if (resultType != null && !fieldDeclaration.getType().equals(resultType)) {
                continue;
            }

            // On "this." inside the base type, each field is offered as a bare reference with
            // weight 1.0, filtered by the prefix.
            if (baseName != null && baseName.equals(THIS_LINK) && Objects.equals(declaration.getName(), baseType)) {
                if (prefix == null || fieldDeclaration.getName().startsWith(prefix)) {
                    RefAccess ts = new RefAccess(fieldDeclaration.getName(), fieldDeclaration.getType(), 1.0D);
                    collector.add(ts);
                }
            } else {
                // With another base name, only the reference of that name is expanded.
                if (baseName != null && !baseName.equals(refName)) {
                    continue;
                }

                FieldAccess fieldAccess = new FieldAccess(declaration, refName, fieldDeclaration.getName(), 10);
                boolean goodMatch;
                if (resultName != null) {
                    goodMatch = isGoodMatch(resultName, fieldDeclaration);
                } else {
                    if (ListUtils.emptyIfNull(owner.getVarNames()).stream().anyMatch(s -> isGoodMatch(s, fieldDeclaration))) {
                        goodMatch = true;
                    } else {
                        goodMatch = false;
                    }
                }

                // Without a target type, every accessible field is kept regardless of its name.
                if (goodMatch || resultType == null) {
                    collector.add(fieldAccess);
                }
            }

        }
    }

    /**
     * Matches on case-insensitive equality, e.g. "Name" against field "name", or on a
     * BasicWordExtractor score of at least 1.
     */
    private static boolean isGoodMatch(String resultName, FieldDeclaration fieldDeclaration) {
        return fieldDeclaration.getName().equalsIgnoreCase(resultName) || BasicWordExtractor.match(resultName, fieldDeclaration.getName(), null) >= 1;
    }
}
