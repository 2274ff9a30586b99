/*
 * A field access whose qualifier text is the declaring class's own name. The declaration must be
 * non-null because its name is read in the constructor.
 */
package com.huawei.code.complete.context.options;

import com.huawei.code.complete.bundle.IClassDeclaration;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ConstantAccess extends FieldAccess {

    public ConstantAccess(@Nonnull IClassDeclaration declaration, @Nullable String name, int count) {
        super(declaration, Objects.requireNonNull(declaration).getName(), name, count);
    }

    public String getName() {
        return name;
    }
}
