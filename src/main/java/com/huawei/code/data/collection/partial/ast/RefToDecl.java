/*
 * Models chains of references in method bodies whose resolve method yields a qualified type name.
 * Leaf references resolve from a field, local, parameter, this or a static owner, while deriveCall
 * and deriveComponent wrap a reference so that its type is computed from the parent. A method call
 * asks its parent's resolveMethodType, which gives a result only for this and known static owners;
 * every other parent, including another call, yields null.
 */
package com.huawei.code.data.collection.partial.ast;

import javax.annotation.Nullable;

public abstract class RefToDecl {
    public abstract String resolve();

    /**
     * The result's resolve returns null unless this reference is a ThisReference or
     * KnownStaticCallReference.
     */
    RefToDecl deriveCall(String nm) {
        return new MethodCall(this, nm);
    }

    public RefToDecl deriveComponent() {
        return new ComponentRef(this);
    }

    public static class ComponentRef extends RefToDecl {
        RefToDecl parent;

        public ComponentRef(@Nullable RefToDecl parent) {
            this.parent = parent;
        }

        @Override
        public String resolve() {
            // Passes the parent's type through unchanged.
            return parent.resolve();
        }
    }

    public static class MethodCall extends RefToDecl {
        RefToDecl parent;
        String name;

        public MethodCall(@Nullable RefToDecl parent, @Nullable String name) {
            this.parent = parent;
            this.name = name;
        }

        @Override
        public String resolve() {
            return parent.resolveMethodType(name);
        }
    }

    /**
     * Default for references that cannot name methods; only ThisReference and
     * KnownStaticCallReference override it.
     */
    protected String resolveMethodType(String name) {
        return null;
    }

    public static class FieldReference extends RefToDecl {

        protected FieldDeclaration fieldDeclaration;

        public FieldReference(@Nullable FieldDeclaration fieldDeclaration) {
            this.fieldDeclaration = fieldDeclaration;
        }

        @Override
        public String resolve() {
            // The declared type text is resolved against the unit of the declaring type, so short
            // names follow that unit's imports and package; VarReference and ParameterReference
            // resolve the same way.
            return fieldDeclaration.getDeclaringType().getUnit().lookupQualifiedName(fieldDeclaration.getType());
        }
    }

    public static class ThisReference extends RefToDecl {

        TypeDeclaration declaration;

        ThisReference(TypeDeclaration declaration) {
            this.declaration = declaration;
        }

        @Override
        public String resolve() {
            return declaration.getQualifiedName();
        }

        @Override
        protected String resolveMethodType(String name) {
            return declaration.resolveMethodType(name);
        }
    }

    public static class VarReference extends RefToDecl {

        protected ASTElement element;

        public VarReference(@Nullable ASTElement element) {
            this.element = element;
        }

        @Override
        public String resolve() {
            return element.getDeclaringType().getUnit().lookupQualifiedName(element.type());
        }
    }

    public static class ParameterReference extends RefToDecl {
        MethodDeclaration.Parameter parameter;

        public ParameterReference(@Nullable MethodDeclaration.Parameter parameter) {
            this.parameter = parameter;
        }

        @Override
        public String resolve() {
            return parameter.declaration.getDeclaringType().getUnit().lookupQualifiedName(parameter.type);
        }
    }

    public static class StaticCallReference extends RefToDecl {
        String owner;

        public StaticCallReference(@Nullable String owner) {
            this.owner = owner;
        }

        @Override
        public String resolve() {
            // The owner string is returned as given, without any resolution.
            return owner;
        }
    }

    public static class KnownStaticCallReference extends RefToDecl {
        TypeDeclaration owner;

        public KnownStaticCallReference(@Nullable TypeDeclaration owner) {
            this.owner = owner;
        }

        @Override
        public String resolve() {
            return owner.getQualifiedName();
        }

        @Override
        protected String resolveMethodType(String name) {
            return owner.resolveMethodType(name);
        }
    }

}
