package com.huawei.code.data.collection.partial.ast;

/**
 * Callbacks of UnitDeclarationProcessor and TypeDeclarationWalker, in visiting order: package,
 * imports, then per type its fields and, per method, parameters and body elements.
 */
public interface IUnitDeclarationVisitor {

  void visitPackageName(String packageName);

  void visitImports(String[] imports);

  void startVisitType(TypeDeclaration type);

  void visitField(FieldDeclaration field);

  void startVisitMethod(MethodDeclaration method);

  void visitMethodParam(MethodDeclaration.Parameter parameter);

  void visitMethodBodyElement(ASTElement bodyElement);

  void endVisitMethod(MethodDeclaration method);

  void endVisitType(TypeDeclaration type);

  void endVisit();
}
