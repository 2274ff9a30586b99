/*
 * Walks JavaParser compilation units and turns each one into a UnitDeclaration of integer ids, by
 * passing source text through the project bundle's string storage. Alongside this it collects the
 * source ranges of method and constructor bodies. Each call to visit(CompilationUnit) appends one
 * unit and runs a fresh inner visitor, which fills a type list and an import list that are then
 * copied onto the unit together with the package id. The visit overrides for types, methods,
 * constructors, local classes, calls and object creations save the fields they change on entry and
 * restore them on exit, so nested and anonymous types do not leak into their enclosing
 * declarations. close() must run after the last unit so the bundle receives the unit array, and
 * write() hands the stream to the bundle.
 */
package com.huawei.code.data.collection.partial.ast;

import com.carrotsearch.hppc.IntArrayList;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.ImportDeclaration;
import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.NodeList;
import com.github.javaparser.ast.PackageDeclaration;
import com.github.javaparser.ast.body.CallableDeclaration;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.github.javaparser.ast.body.ConstructorDeclaration;
import com.github.javaparser.ast.body.VariableDeclarator;
import com.github.javaparser.ast.expr.AssignExpr;
import com.github.javaparser.ast.expr.Expression;
import com.github.javaparser.ast.expr.MethodCallExpr;
import com.github.javaparser.ast.expr.ObjectCreationExpr;
import com.github.javaparser.ast.expr.SimpleName;
import com.github.javaparser.ast.expr.VariableDeclarationExpr;
import com.github.javaparser.ast.stmt.ExpressionStmt;
import com.github.javaparser.ast.stmt.ForEachStmt;
import com.github.javaparser.ast.stmt.ForStmt;
import com.github.javaparser.ast.stmt.IfStmt;
import com.github.javaparser.ast.stmt.LocalClassDeclarationStmt;
import com.github.javaparser.ast.stmt.ReturnStmt;
import com.github.javaparser.ast.stmt.Statement;
import com.github.javaparser.ast.stmt.ThrowStmt;
import com.github.javaparser.ast.stmt.TryStmt;
import com.github.javaparser.ast.type.ClassOrInterfaceType;
import com.github.javaparser.ast.type.ReferenceType;
import com.github.javaparser.ast.type.TypeParameter;
import com.github.javaparser.ast.visitor.VoidVisitorAdapter;
import com.huawei.code.complete.local.BodyRange;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.collections4.CollectionUtils;

public class ASTProcessor {

    /**
     * Receives all results: string ids come from its storage and nameStorage, and the unit array
     * arrives on close().
     */
    private final ProjectBundle bundle;

    /**
     * Units in visiting order; getLastUnit() reads the newest one and close() copies the whole
     * list into the bundle.
     */
    private final List<UnitDeclaration> units = new ArrayList<>();

    /**
     * Set while visiting a package declaration and copied onto the unit after traversal. It is
     * reset before each unit is visited.
     */
    private int packageName;

    /**
     * Bodies of methods and constructors that have a body with both token and source ranges,
     * outside local and anonymous classes; it grows across units until clearMethods() is called,
     * and getMethods() returns this same list, not a copy.
     */
    private final List<BodyRange> methods = new ArrayList<>();

    /**
     * Throws IndexOutOfBoundsException when no unit has been visited yet, since the index is then
     * -1.
     */
    public UnitDeclaration getLastUnit() {
        return units.get(units.size() - 1);
    }

    public List<BodyRange> getMethods() {
        return methods;
    }

    public void clearMethods() {
        methods.clear();
    }

    /*
     * Placeholder argument type for the visitor; it carries no state.
     * */
    private static class JavaParserFacade {
    }

    public ASTProcessor(@Nonnull Project project) {
        // The project must be non-null; every unit visited afterwards shares this one bundle and
        // its string storage.
        bundle = new ProjectBundle(Objects.requireNonNull(project));
    }

    /**
     * Visit unit and fill its declarations.
     *
     * @param unit unit
     */
    public void visit(@Nonnull CompilationUnit unit) {
        Objects.requireNonNull(unit);
        // The unit is added before traversal, so getLastUnit() already returns it while its
        // visitor runs.
        final UnitDeclaration currentUnit = new UnitDeclaration(bundle);
        units.add(currentUnit);
        IntArrayList imports = new IntArrayList();
        List<TypeDeclaration> declarations = new ArrayList<>();
        packageName = 0;
        // A new visitor per unit means the current type, current method, body elements and context
        // flags all start empty, null or false; the null argument carries nothing.
        unit.accept(new VoidVisitorAdapterImpl(currentUnit, declarations, imports), null);
        // Imports keep source order; types are in pre-order, each type ahead of its nested types,
        // because the type visit appends itself before descending.
        currentUnit.imports = imports.toArray();
        currentUnit.types = declarations.toArray(new TypeDeclaration[0]);
        currentUnit.packageName = packageName;
    }

    /**
     * Write all declarations into output stream.
     *
     * @param ds a data output stream
     * @throws IOException on error
     */
    void write(DataOutputStream ds) throws IOException {
        // Serialization is left entirely to the bundle; units visited after the last close() are
        // not yet in bundle.units.
        bundle.write(ds);
    }

    public ProjectBundle getBundle() {
        return bundle;
    }

    /**
     * Call after all units have been visited.
     */
    public void close() {
        // Replaces bundle.units with a snapshot of the list, so calling it again after more visits
        // swaps in the longer array.
        bundle.units = units.toArray(new UnitDeclaration[units.size()]);
    }

    /**
     * Records declarations and body elements for one unit; the JavaParserFacade argument is passed
     * through untouched.
     */
    private class VoidVisitorAdapterImpl extends VoidVisitorAdapter<JavaParserFacade> {

        private final UnitDeclaration currentUnit;

        private final List<TypeDeclaration> declarations;

        private final IntArrayList imports;

        /**
         * Method or constructor whose body is being visited, or null at type level; body elements
         * and thrown signatures attach to it.
         */
        private MethodDeclaration currentMethod;

        VoidVisitorAdapterImpl(UnitDeclaration currentUnit,
                               List<TypeDeclaration> declarations,
                               IntArrayList imports) {
            this.currentUnit = currentUnit;
            this.declarations = declarations;
            this.imports = imports;
        }

        @Override
        public void visit(@Nonnull TryStmt n, @Nullable JavaParserFacade arg) {
            Objects.requireNonNull(n);
            // Only the finally block is visited with TryBlock set in the context byte; catch
            // clauses, resources, the try block and the comment see the saved value, which the
            // finally clause restores even if visiting throws.
            final byte cc = currentContext;
            // Catch clauses are visited first, so their body elements come before those of the
            // resources and the try block in the method's element list.
            n.getCatchClauses().forEach(clause -> clause.accept(this, arg));
            currentContext = TryBlock;
            try {
                n.getFinallyBlock().ifPresent(block -> block.accept(this, arg));
            } finally {
                currentContext = cc;
            }
            n.getResources().forEach(resource -> resource.accept(this, arg));
            n.getTryBlock().accept(this, arg);
            n.getComment().ifPresent(comment -> comment.accept(this, arg));
        }

        @Override
        public void visit(@Nullable SimpleName n, @Nullable JavaParserFacade arg) {
            super.visit(n, arg);
        }

        @Override
        public void visit(@Nonnull ThrowStmt n, @Nullable JavaParserFacade arg) {
            Objects.requireNonNull(n);
            final Expression expression = n.getExpression();
            // Only a throw of a new object is recorded as a throw element, keyed by the type text;
            // rethrowing a variable records nothing here, though its children are still visited
            // below.
            if (expression instanceof ObjectCreationExpr) {
                final ObjectCreationExpr ce = (ObjectCreationExpr) expression;
                final String clazzType = ce.getType().asString();
                ASTElement varDecl = ASTElement.createThrow(bundle.storage.get(clazzType), currentMethod);
                astElements.add(varDecl);
            }
            // Visiting the children also records the object creation as a constructor reference,
            // placed after the throw element.
            super.visit(n, arg);
        }

        @Override
        public void visit(@Nonnull PackageDeclaration n, @Nullable JavaParserFacade arg) {
            Objects.requireNonNull(n);
            super.visit(n, arg);
            // Set after the children are visited, and stored on the unit only once the whole
            // traversal ends.
            packageName = bundle.storage.get(n.getNameAsString());
        }

        /**
         * True inside local class declarations and while an object creation's children are
         * visited, including anonymous class bodies; while it is set, fields are skipped, and
         * methods and constructors are built but not added to the enclosing lists or to the body
         * ranges.
         */
        boolean inAnonymous = false;

        @Override
        public void visit(@Nullable LocalClassDeclarationStmt n, @Nullable JavaParserFacade arg) {
            // Members of local classes are not recorded on the enclosing type. The flag is
            // restored to its previous value on exit.
            final boolean inA = inAnonymous;
            inAnonymous = true;
            try {
                super.visit(n, arg);
            } finally {
                inAnonymous = inA;
            }
        }


        /**
         * Type currently being filled, null at unit level; each class visit saves and restores it,
         * which is also what produces the Outer$Inner naming.
         */
        TypeDeclaration current;
        FieldDeclaration currentField;
        /**
         * Collect the members of the innermost type; they are swapped for fresh lists on entering
         * a class, copied into that type's arrays and put back on leaving it.
         */
        List<FieldDeclaration> fieldDeclarations = new ArrayList<>();
        List<MethodDeclaration> methodDeclarations = new ArrayList<>();


        @Override
        public void visit(@Nonnull ClassOrInterfaceDeclaration declaration, @Nullable JavaParserFacade arg) {
            Objects.requireNonNull(declaration);
            final TypeDeclaration ctemp = current;
            current = new TypeDeclaration(currentUnit);

            final List<FieldDeclaration> tempFieldDeclarations = fieldDeclarations;
            final List<MethodDeclaration> tempMethodDeclarations = methodDeclarations;
            fieldDeclarations = new ArrayList<>();
            methodDeclarations = new ArrayList<>();

            // generic class
            final NodeList<TypeParameter> typeParameters = declaration.getTypeParameters();
            // Type parameters are mapped through nameStorage() rather than storage; a type without
            // them leaves typeParameters unassigned and HAS_GENERICS clear.
            if (CollectionUtils.isNotEmpty(typeParameters)) {
                current.modifiers |= TypeDeclaration.HAS_GENERICS;
                final int[] typeParametersArray = new int[Math.min(typeParameters.size(), 100)];
                int num = 0;
                for (TypeParameter typeParameter : typeParameters) {
                    typeParametersArray[num++] = bundle.nameStorage().get(typeParameter.asString());
                }
                current.typeParameters = typeParametersArray;
            }

            if (declaration.isInterface()) {
                current.modifiers |= TypeDeclaration.INTERFACE_MOD;
            }
            // NOT_PUBLIC covers package-private, protected and private types, so a private type
            // carries both NOT_PUBLIC and PRIVATE.
            if (!declaration.isPublic()) {
                current.modifiers |= TypeDeclaration.NOT_PUBLIC;
            }
            if (declaration.isPrivate()) {
                current.modifiers |= TypeDeclaration.PRIVATE;
            }
            if (declaration.isAbstract()) {
                current.modifiers |= TypeDeclaration.ABSTRACT_MOD;
            }
            String nameAsString = declaration.getNameAsString();
            // Nested types are prefixed with the enclosing type's getName() and a dollar sign, so
            // Inner inside a type named Outer is stored as Outer$Inner; top-level types keep their
            // simple name.
            if (ctemp != null) {
                nameAsString = ctemp.getName() + "$" + nameAsString;
            }
            current.name = bundle.storage.get(nameAsString);

            final NodeList<ClassOrInterfaceType> extendedTypes = declaration.getExtendedTypes();
            final IntArrayList extended = new IntArrayList();
            for (ClassOrInterfaceType s: extendedTypes) {
                extended.add(-bundle.storage.get(s.asString()));
            }

            for (ClassOrInterfaceType s : declaration.getImplementedTypes()) {
                extended.add(bundle.storage.get(s.asString()));
            }
            current.superTypes = extended.toArray();
            // Appended before descending, so an enclosing type comes before its nested types in
            // the unit's type array.
            declarations.add(current);
            super.visit(declaration, arg);

            // Members gathered while the body was visited become this type's arrays before the
            // outer lists are restored.
            current.fields = fieldDeclarations.toArray(new FieldDeclaration[0]);
            current.methods = methodDeclarations.toArray(new MethodDeclaration[0]);

            fieldDeclarations = tempFieldDeclarations;
            methodDeclarations = tempMethodDeclarations;

            current = ctemp;

        }

        @Override
        public void visit(@Nonnull ImportDeclaration n, @Nullable JavaParserFacade arg) {
            Objects.requireNonNull(n);
            super.visit(n, arg);
            // Only the imported name is recorded; the static and asterisk flags of the declaration
            // are not stored.
            String str = n.getName().toString();
            int impId = bundle.storage.get(str);
            imports.add(impId);
        }



        @Override
        public void visit(@Nonnull com.github.javaparser.ast.body.FieldDeclaration n, @Nullable JavaParserFacade arg) {
            Objects.requireNonNull(n);

            // One FieldDeclaration is made per declarator, so private static int a, b; yields two
            // entries, each with modifiers 0x1 | 0x4 = 5; currentField ends up pointing at the
            // last one.
            n.getVariables().forEach(variable -> {

                if (!inAnonymous) {
                    final int name = bundle.storage.get(variable.getName().getIdentifier());
                    final int type = bundle.storage.get(variable.getTypeAsString());
                    currentField = new FieldDeclaration(current);
                    currentField.unit = currentUnit;
                    currentField.name = name;
                    currentField.type = type;
                    if (n.isStatic()) {
                        currentField.modifiers |= 1;
                    }
                    if (n.isPublic()) {
                        currentField.modifiers |= 0x2;
                    }
                    if (n.isPrivate()) {
                        currentField.modifiers |= 0x4;
                    }
                    if (n.isFinal()) {
                        currentField.modifiers |= 0x8;
                    }
                    fieldDeclarations.add(currentField);
                }

            });

            // Initializers are still visited, so calls and object creations in them add body
            // elements under whatever currentMethod is at that point, even for skipped
            // anonymous-class fields.
            super.visit(n, arg);
        }

        @Override
        public void visit(@Nonnull ConstructorDeclaration n, @Nullable JavaParserFacade arg) {
            Objects.requireNonNull(n);
            // The enclosing callable and a copy of its elements so far are saved, because
            // constructors of local or anonymous classes are visited in the middle of another
            // body; both are restored at the end.
            final MethodDeclaration mtemp = currentMethod;
            final List<ASTElement> etemp = new ArrayList<>(astElements);
            currentMethod = new MethodDeclaration(current);
            currentMethod.unit = currentUnit;
            if ( n.isStatic ()) {
                currentMethod.modifiers |= 0x1;
            }
            if (n.isPublic ()) {
                currentMethod.modifiers |= 0x2;
            }
            if (n.isPrivate ()) {
                currentMethod.modifiers |= 0x4;
            }
            if (!inAnonymous) {
                methodDeclarations.add(currentMethod);
                // A BodyRange carrying the body's token text is added only when the body has both
                // a token range and a source range.
                if (n.getBody().getTokenRange().isPresent() && n.getBody().getRange().isPresent()) {
                    methods.add(new BodyRange(n.getBody().getTokenRange().get().toString(), n.getBody().getRange().get(), n.getBody()));
                }
            }
            recordThrows(n);
            // Constructors are stored under the name <init>, with the constructor's simple name as
            // return type, so Foo(int x) gets name id(<init>) and returnType id(Foo).
            currentMethod.name = bundle.storage.get("<init>");
            currentMethod.returnType = bundle.storage.get(n.getNameAsString());
            // Names and types alternate, so (int x, String s) becomes {id(x), id(int), id(s),
            // id(String)}; an empty parameter list gives an empty array.
            final IntArrayList namesAndParameters = new IntArrayList();
            n.getParameters().forEach(parameter -> {
                String name = parameter.getName().getIdentifier();
                String type = parameter.getTypeAsString();
                namesAndParameters.add(bundle.storage.get(name));
                namesAndParameters.add(bundle.storage.get(type));
            });
            currentMethod.namesAndTypes = namesAndParameters.toArray();
            // Cleared so the body array holds only this constructor's elements; nested callables
            // swap in their own lists the same way.
            astElements.clear();
            super.visit(n, arg);
            currentMethod.body = astElements.toArray(new ASTElement[0]);
            astElements.clear();
            astElements.addAll(etemp);
            currentMethod = mtemp;
        }

        /**
         * Stores the text id of every declared thrown type in declaration order; a callable
         * without a throws clause gets an empty array, and a null currentMethod skips recording.
         */
        void recordThrows(CallableDeclaration<?> n) {
            if (currentMethod == null) {
                return;
            }
            final NodeList<ReferenceType> thrown = n.getThrownExceptions();
            if (thrown != null) {
                final int[] exceptions = new int[thrown.size()];
                int num = 0;
                for (ReferenceType referenceType : thrown) {
                    final String value = referenceType.asString();
                    exceptions[num++] = bundle.storage.get(value);
                }
                currentMethod.thrownSignature = exceptions;
            }
        }

        @Override
        public void visit(@Nonnull com.github.javaparser.ast.body.MethodDeclaration n, @Nullable JavaParserFacade arg) {
            Objects.requireNonNull(n);
            final MethodDeclaration mtemp = currentMethod;
            final List<ASTElement> etemp = new ArrayList<>(astElements);
            currentMethod = new MethodDeclaration(current);
            currentMethod.unit = currentUnit;
            if (!inAnonymous) {
                methodDeclarations.add(currentMethod);
                // Abstract and interface methods have no body, so they are added to the type but
                // produce no BodyRange.
                if (n.getBody().isPresent() &&
                        n.getBody().get().getTokenRange().isPresent() &&
                        n.getBody().get().getRange().isPresent()) {
                    methods.add(new BodyRange(n.getBody().get().getTokenRange().get().toString(),
                            n.getBody().get().getRange().get(), n.getBody().get()));
                }
            }

            if (n.isStatic()) {
                currentMethod.modifiers |= 0x1;
            }
            if (n.isPublic()) {
                currentMethod.modifiers |= 0x2;
            }
            if (n.isPrivate()) {
                currentMethod.modifiers |= 0x4;
            }
            currentMethod.name = bundle.storage.get(n.getNameAsString());
            // The return type is mapped as its whole source text, such as List<String> or void.
            currentMethod.returnType = bundle.storage.get(n.getTypeAsString());

            recordThrows(n);

            final IntArrayList namesAndParameters = new IntArrayList();
            n.getParameters().forEach(parameter -> {
                String name = parameter.getName().getIdentifier();
                String type = parameter.getTypeAsString();
                namesAndParameters.add(bundle.storage.get(name));
                namesAndParameters.add(bundle.storage.get(type));
            });
            currentMethod.namesAndTypes = namesAndParameters.toArray();
            astElements.clear();
            super.visit(n, arg);
            currentMethod.body = astElements.toArray(new ASTElement[0]);
            astElements.clear();
            astElements.addAll(etemp);
            currentMethod = mtemp;
        }

        /**
         * Flat list of elements for the callable being visited; callable visits save it, clear it
         * on entry and restore it on exit, so outside any callable it only accumulates.
         */
        protected final List<ASTElement> astElements = new ArrayList<>();

        /*
         * Track in call
         * */
        boolean inCall;

        /*
         * track in new construction
         * */
        boolean inNew;

        @Override
        public void visit(@Nonnull VariableDeclarationExpr n, @Nullable JavaParserFacade arg) {
            Objects.requireNonNull(n);
            // One element is made per declarator; with an initializer, argNames holds the id of
            // its whole source text, so int a = foo(1) gives argNames {id(foo(1))}.
            n.getVariables().forEach(variable -> {
                int name = bundle.storage.get(variable.getNameAsString());
                int type = bundle.storage.get(variable.getTypeAsString());
                ASTElement varDecl = ASTElement.createVarDecl(name, type, currentMethod);
                if (variable.getInitializer().isPresent()) {
                    varDecl.argNames = new int[]{bundle.storage.get(variable.getInitializer().get().toString())};
                }
                astElements.add(varDecl);
            });
            // Children are visited after the declarations are added, so a call in an initializer
            // is recorded after its variable's element.
            super.visit(n, arg);
        }

        /**
         * Describes where an expression sits up to its nearest enclosing statement: the name it
         * feeds, its argument index, and whether that statement is an assignment, a declaration,
         * an if or a return.
         */
        private class CallContext {

            private final Expression expression;

            /**
             * Id of what the expression feeds: a declared variable, an assignment target, or
             * scope.name of an enclosing call; 0 when nothing was found.
             */
            private int rightSide;

            private boolean insideAssign;

            private boolean insideCondition;

            private boolean insideReturn;

            /**
             * Index among the arguments of an enclosing call, -1 when the expression is not found
             * there.
             */
            private int argNum;

            CallContext(Expression expression) {
                this.expression = expression;
            }

            public int getRightSide() {
                return rightSide;
            }

            public boolean isInsideAssign() {
                return insideAssign;
            }

            public boolean isInsideCondition() {
                return insideCondition;
            }

            public boolean isInsideReturn() {
                return insideReturn;
            }

            public int getArgNum() {
                return argNum;
            }

            public CallContext invoke() {
                Optional<Node> parentNode = expression.getParentNode();
                rightSide = 0;
                insideAssign = false;
                insideCondition = false;
                insideReturn = false;
                argNum = -1;

                // Walks upward through non-statement ancestors and stops at the first Statement,
                // so the flags describe only the nearest statement; expressions in a for or while
                // header reach that loop statement and get no flags.
                while (parentNode.isPresent()) {

                    final Node node = parentNode.get();
                    if (!(node instanceof Statement)) {

                        if (node instanceof MethodCallExpr) {
                            MethodCallExpr em = (MethodCallExpr) node;
                            // argNum is overwritten at every enclosing call, so the value kept
                            // comes from the last call reached before the statement, and is -1
                            // when the expression is not a direct argument of that call.
                            argNum = em.getArguments().indexOf(expression);

                            // Only the first call that directly takes the expression sets
                            // rightSide, as scope.name: list.add(new Foo()) gives id(list.add),
                            // and an unscoped add(x) gives id(.add).
                            if ((argNum >= 0) && (rightSide == 0)) {
                                String pScope = "";
                                if (em.getScope().isPresent()) {
                                    pScope = em.getScope().get().toString();
                                }
                                rightSide = bundle.storage.get(pScope + "." + em.getNameAsString());
                            }
                        }

                        parentNode = node.getParentNode();
                        continue;
                    }

                    if (node instanceof ReturnStmt) {
                        insideReturn = true;
                    }

                    if (node instanceof ExpressionStmt) {
                        ExpressionStmt expressionStmt = (ExpressionStmt) node;
                        if (expressionStmt.getExpression() instanceof AssignExpr) {
                            AssignExpr assignExpr = (AssignExpr) expressionStmt.getExpression();
                            insideAssign = true;
                            // Identity comparison: only the assignment's own value, as in x =
                            // foo(), maps rightSide to the target text x, replacing any call name
                            // found lower down.
                            if (assignExpr.getValue() == expression) {
                                rightSide = bundle.storage.get(assignExpr.getTarget().toString());
                            }
                        }

                        if (expressionStmt.getExpression() instanceof VariableDeclarationExpr) {
                            insideAssign = true;
                            // Any declaration statement sets insideAssign; rightSide becomes the
                            // variable whose initializer is this very expression, such as f for
                            // Foo f = new Foo(), and otherwise stays as found.
                            rightSide = getRightSideOfVariableDeclarationExpr(rightSide, (VariableDeclarationExpr) expressionStmt.getExpression(), expression);
                        }

                    }
                    // Only expressions in the condition reach the IfStmt itself, because branch
                    // bodies are statements that end the walk first.
                    if (node instanceof IfStmt) {
                        insideCondition = true;
                    }

                    break;
                }
                return this;
            }

            /**
             * Compares each initializer by identity and returns the last matching declarator's
             * name, or the incoming rightSide when none matches.
             */
            private int getRightSideOfVariableDeclarationExpr(int rightSide, VariableDeclarationExpr declarationExpr, Expression expression) {
                for (VariableDeclarator variableDeclarator : declarationExpr.getVariables()) {
                    if (variableDeclarator.getInitializer().isPresent()) {
                        if (variableDeclarator.getInitializer().get() == expression) {
                            String s = variableDeclarator.getName().toString();
                            rightSide = bundle.storage.get(s);
                        }
                    }
                }
                return rightSide;
            }
        }

        @Override
        public void visit(@Nonnull ForStmt n, @Nullable JavaParserFacade arg) {
            Objects.requireNonNull(n);
            // The condition is visited before the initialization and update, so in for (int i = 0;
            // i < n(); i++) the n() call is recorded ahead of the declaration of i.
            n.getCompare().ifPresent(compare -> compare.accept(this, arg));
            n.getInitialization().forEach(init -> init.accept(this, arg));
            n.getUpdate().forEach(update -> update.accept(this, arg));
            n.getBody().accept(this, arg);
            n.getComment().ifPresent(comment -> comment.accept(this, arg));
        }

        @Override
        public void visit(@Nonnull ForEachStmt n, @Nullable JavaParserFacade arg) {
            Objects.requireNonNull(n);
            final VariableDeclarator variableDeclarator = n.getVariableDeclarator();
            final SimpleName sname = variableDeclarator.getName();
            final int name = bundle.storage.get(sname.getIdentifier());
            final int type = bundle.storage.get(variableDeclarator.getType().asString());
            // The loop variable's declaration is recorded before the iterable and the body are
            // visited, so it comes before their elements.
            ASTElement varDecl = ASTElement.createVarDecl(name, type, currentMethod);
            astElements.add(varDecl);
            super.visit(n, arg);
        }

        @Override
        public void visit(@Nonnull AssignExpr n, @Nullable JavaParserFacade arg) {
            Objects.requireNonNull(n);
            // Target and value are visited first, so their nested calls precede the assignment
            // element; only target and value text are kept, so x += 1 records the same as x = 1.
            n.getTarget().accept(this, arg);
            n.getValue().accept(this, arg);
            int name = bundle.storage.get(n.getTarget().toString());
            astElements.add(ASTElement.createAssign(name, bundle.storage.get(n.getValue().toString()), currentMethod));
            n.getComment().ifPresent(comment -> comment.accept(this, arg));
        }

        @Override
        public void visit(@Nonnull ObjectCreationExpr n, @Nullable JavaParserFacade arg) {
            Objects.requireNonNull(n);
            final boolean inC = inNew;
            final boolean inA = inAnonymous;
            // Children, including an anonymous class body, see inNew and inAnonymous set, so
            // anonymous-class members stay off the enclosing type's lists; the finally clause
            // restores both even on failure.
            inNew = true;
            try {
                inAnonymous = true;
                super.visit(n, arg);
            } finally {
                inAnonymous = inA;
                inNew = inC;
            }
            ClassOrInterfaceType type = n.getType();
            NodeList<Expression> arguments = n.getArguments();
            IntArrayList args = new IntArrayList();
            for (Expression e : arguments) {
                args.add(bundle.storage.get(e.toString()));
            }
            int name = bundle.storage.get(type.asString());

            // The element is added after the children, so constructor references inside the
            // arguments come first; Foo f = new Foo(a, 1) gives name id(Foo), args {id(a), id(1)},
            // rightSide id(f) and the AssignBlock bit.
            final CallContext callContext = new CallContext(n).invoke();
            int rightSide = callContext.getRightSide();

            byte ctx = understandContext(callContext);

            final int argNum = callContext.getArgNum();
            // inNew and inCall here hold the values from outside this creation, so inNew is true
            // only when this creation is nested in another creation's arguments or body.
            astElements.add(ASTElement.createConstructorRef(name, args.toArray(), currentMethod, rightSide, ctx, argNum, inCall, inNew));

        }

        /*
         *      TRY, CATCH, FINALLY in context
         * */
        private byte currentContext;

        /**
         * Bit flags combined into the context byte by the try handling and by understandContext.
         */
        private static final byte ConditionalContext = 0x1;

        private static final byte TryBlock = 0x2;

        private static final byte AssignBlock = 0x4;

        private static final byte ReturnBlock = 0x10;


        @Override
        public void visit(@Nonnull MethodCallExpr n, @Nullable JavaParserFacade arg) {
            Objects.requireNonNull(n);
            final boolean inC = inCall;
            // inCall is true while the children are visited, so in a.foo(b.bar()) the bar element
            // is flagged inCall, while foo, recorded after the restore, carries the enclosing
            // value.
            inCall = true;
            try {
                super.visit(n, arg);
            } finally {
                inCall = inC;
            }
            Optional<Expression> scope = n.getScope();
            NodeList<Expression> arguments = n.getArguments();

            String scopeName = "";
            final CallContext callContext = new CallContext(n).invoke();
            int rightSide = callContext.getRightSide();
            int argNum = callContext.getArgNum();
            int name = bundle.storage.get(n.getNameAsString());
            if (scope.isPresent()) {
                scopeName = scope.get().toString();
            }
            // Unscoped calls use the id of the empty string as their scope; scoped calls use the
            // full scope text, such as id(list) for list.add(x).
            int scopeInt = bundle.storage.get(scopeName);
            final IntArrayList args = new IntArrayList();
            for (Expression e : arguments) {
                args.add(bundle.storage.get(e.toString()));
            }
            byte ctx = understandContext(callContext);
            astElements.add(ASTElement.createMethodRef(name, scopeInt, args.toArray(), currentMethod, rightSide, ctx, inCall, argNum));
        }

        private byte understandContext(CallContext callContext) {
            // Starts from the try context and ORs in the statement flags, so a return foo() inside
            // a finally block gives 0x2 | 0x10 = 0x12.
            byte ctx = currentContext;
            boolean insideAssign = callContext.isInsideAssign();
            boolean insideCondition = callContext.isInsideCondition();
            boolean insideReturn = callContext.isInsideReturn();
            if (insideCondition) {
                ctx |= ConditionalContext;
            }
            if (insideAssign) {
                ctx |= AssignBlock;
            }
            if (insideReturn) {
                ctx |= ReturnBlock;
            }
            return ctx;
        }


    }

}
