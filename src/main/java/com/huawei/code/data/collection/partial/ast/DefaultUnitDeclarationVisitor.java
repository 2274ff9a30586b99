/*
 * Gives each IUnitDeclarationVisitor callback listed here an empty body, so a subclass overrides
 * only the package, import, type, field, method, parameter, body-element or end callbacks it
 * needs.
 */
package com.huawei.code.data.collection.partial.ast;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Abstract, so it is used only through a subclass, which must also implement any interface method
 * not given a body here.
 */
public abstract class DefaultUnitDeclarationVisitor implements IUnitDeclarationVisitor {

    @Override
    public void visitPackageName(@Nullable String packageName) {
    }

    @Override
    public void visitImports(@Nullable String[] imports) {
    }

    @Override
    public void startVisitType(@Nonnull TypeDeclaration type) {
    }

    @Override
    public void visitField(@Nonnull FieldDeclaration field) {
    }

    @Override
    public void startVisitMethod(@Nonnull MethodDeclaration method) {
    }

    @Override
    public void visitMethodParam(@Nonnull MethodDeclaration.Parameter parameter) {
    }

    @Override
    public void visitMethodBodyElement(@Nonnull ASTElement bodyElement) {
    }

    @Override
    public void endVisitMethod(@Nullable MethodDeclaration method) {
    }

    @Override
    public void endVisitType(@Nullable TypeDeclaration type) {
    }

    @Override
    public void endVisit() {
    }
}
