/*
 * Drives a visitor over one type declaration in a fixed order: start of type, each field, then for
 * each method its start, parameters, body elements and end, and finally the end of the type.
 */
package com.huawei.code.data.collection.partial.ast;

import java.util.Objects;

import javax.annotation.Nonnull;

public class TypeDeclarationWalker {

  public static void visitTypeDeclaration(@Nonnull IUnitDeclarationVisitor visitor,
    @Nonnull TypeDeclaration typeDeclaration) {
    Objects.requireNonNull(visitor);
    Objects.requireNonNull(typeDeclaration);

    // All fields are visited before any method, and each start call is matched by its end call
    // after every nested element.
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
