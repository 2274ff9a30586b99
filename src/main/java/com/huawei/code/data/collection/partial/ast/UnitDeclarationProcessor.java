/*
 * Feeds a whole unit to a visitor: the package name, then the imports, then each declared type.
 * Each type gets the same start, field, method and end sequence that TypeDeclarationWalker uses
 * for a single type.
 */
package com.huawei.code.data.collection.partial.ast;

import java.util.Objects;

import javax.annotation.Nonnull;

public class UnitDeclarationProcessor {
  public static void visitUnitDeclaration(@Nonnull UnitDeclaration unitDeclaration,
    @Nonnull IUnitDeclarationVisitor visitor) {
    Objects.requireNonNull(unitDeclaration);
    Objects.requireNonNull(visitor);

    visitor.visitPackageName(unitDeclaration.getPackage());
    visitor.visitImports(unitDeclaration.getImports());

    TypeDeclaration[] declaredTypes = unitDeclaration.getDeclaredTypes();

    // Types are visited in array order and each type's methods in theirs. Parameters come before
    // body elements, and endVisitMethod follows both.
    for (TypeDeclaration typeDeclaration : declaredTypes) {
      visitor.startVisitType(typeDeclaration);
      FieldDeclaration[] fields = typeDeclaration.getFields();
      for (FieldDeclaration field : fields) {
        visitor.visitField(field);
      }
      MethodDeclaration[] methods = typeDeclaration.getMethods();
      for (MethodDeclaration methodDeclaration : methods) {
        visitor.startVisitMethod(methodDeclaration);
        for (final MethodDeclaration.Parameter parameter : methodDeclaration.getParameters()) {
          visitor.visitMethodParam(parameter);
        }
        for (ASTElement astElement : methodDeclaration.body()) {
          visitor.visitMethodBodyElement(astElement);
        }
        visitor.endVisitMethod(methodDeclaration);
      }
      visitor.endVisitType(typeDeclaration);
    }
  }
}
