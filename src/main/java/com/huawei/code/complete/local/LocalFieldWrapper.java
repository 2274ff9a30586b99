/*
 * Adapts a parsed field declaration to the ClassWrapper.FieldWrapper view, passing its modifiers
 * and name straight through and reporting its type as an unresolved-type wrapper built from the
 * declaration's resolved type name.
 */
package com.huawei.code.complete.local;

import com.huawei.code.complete.bundle.ClassWrapper;
import com.huawei.code.complete.bundle.UnknownClassWrapper;
import com.huawei.code.data.collection.partial.ast.FieldDeclaration;

import java.lang.reflect.Modifier;

import javax.annotation.Nullable;

public class LocalFieldWrapper extends ClassWrapper.FieldWrapper {

    protected FieldDeclaration fieldDeclaration;

    public LocalFieldWrapper(@Nullable FieldDeclaration f) {
        this.fieldDeclaration = f;
    }

    @Override
    public int getModifiers() {
        // The fixed bit Modifier.STRICT is always OR'd onto the declared modifiers of every local field.
        return fieldDeclaration.getModifiers() | Modifier.STRICT;
    }

    @Override
    public String getName() {
        return fieldDeclaration.getName();
    }

    @Override
    public ClassWrapper getType() {
        String name = fieldDeclaration.resolvedType();
        // When the declaration carries no resolved type, the name "unknown" is used so that a
        // wrapper is still returned.
        if (name == null) {
            name = "unknown";
        }
        return new UnknownClassWrapper(name);
    }
}
