/*
 * For a call on a Collection subtype made through a reference with a resolvable first type
 * argument, offers one argument that allocates an array of that element type sized by the
 * collection. For a List<String> named items, the suggestion is "new String[items.size()]". If any
 * step fails to resolve, it offers nothing.
 */
package com.huawei.code.complete.context.parameters;

import com.huawei.code.complete.bundle.ClassDeclaration;
import com.huawei.code.complete.bundle.IClassDeclaration;
import com.huawei.code.complete.context.IAccessOption;
import com.huawei.code.complete.context.InstanceAccessCollector;
import com.huawei.code.complete.context.TemplateArgs;
import com.huawei.code.complete.context.options.BaseRef;
import com.huawei.code.complete.context.options.LiteralAccess;
import com.huawei.code.complete.context.options.MethodAccess;
import com.huawei.code.complete.context.options.RefAccess;
import com.huawei.code.complete.suggestions.impl.RatedOption;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;

class ToArrayEnchanter implements IParameterEnchanter {
    private final InstanceAccessCollector collector;

    ToArrayEnchanter(InstanceAccessCollector collector) {
        this.collector = collector;
    }

    @Override
    public List<RatedOption> fixParameters(@Nonnull MethodAccess use, double rating, int count) {
        Objects.requireNonNull(use);
        if (collector.isSubtype(use.declaration().declaringClass().getName(), "java.util.Collection")) {
            IAccessOption base = use.base();
            if (base instanceof RefAccess) {
                String referenceName = base.toString();
                // A BaseRef has no usable name of its own, so the context's base name is used
                // inside the size() call.
                if (base instanceof BaseRef) {
                    referenceName = collector.context().getBaseName();
                }
                TemplateArgs templateArgs = ((RefAccess) base).resolve(collector.scope());
                if (templateArgs != null) {
                    String fbound = templateArgs.firstBound();
                    if (fbound != null) {
                        IClassDeclaration m = collector.resolve(fbound);
                        // Only ClassDeclaration results produce a suggestion; other
                        // IClassDeclaration kinds fall through to null.
                        if (m instanceof ClassDeclaration) {
                            ArrayList<IAccessOption> arrayList = new ArrayList<>();
                            arrayList.add(new LiteralAccess("new " + m.getSimpleName() + "[" + referenceName + ".size()]", m.toString(), 1));
                            // The call is cloned with this single literal as its argument list and
                            // keeps the incoming rating.
                            return Collections.singletonList(new RatedOption(use.clone(arrayList), rating));
                        }
                    }
                }
            }
        }
        // Returns null rather than an empty list when no array argument can be built.
        return null;
    }
}
