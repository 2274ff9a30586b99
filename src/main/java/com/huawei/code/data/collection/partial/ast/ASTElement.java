/*
 * Models one recorded element of a method body: a variable declaration, method call, assignment,
 * constructor call or throw. Names, types, scopes and arguments are kept as integer ids that are
 * looked up in the owning method's name storage, and a bit mask records the surrounding statement
 * context. The static factories set the kind and fields, and write and read serialize them in one
 * fixed order. The resolve methods turn scope or name text into a RefToDecl. They try expression
 * shapes first, then parameters, local declarations, fields, imports and local types, and finally
 * class loading backed by a shared cache.
 */
package com.huawei.code.data.collection.partial.ast;

import com.huawei.code.complete.bundle.NameStorage;
import com.huawei.code.complete.util.ClassUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

public class ASTElement extends ModelElement {
    protected MethodDeclaration parent;
    /**
     * Kind codes are stored in the single byte field kind, and each is-method compares kind
     * against one of them.
     */
    private static final int VAR_DECL_KIND = 1;
    private static final int METHOD_CALL_KIND = 2;
    private static final int ASSIGN_KIND = 3;
    private static final int NEW_KIND = 4;
    private static final int THROW_KIND = 5;

    /**
     * Context flags are distinct bits combined with OR, so one element can carry several. For
     * example, a call in a condition, inside an assignment, nested in another call has
     * 0x01|0x04|0x08 = 0x0D.
     */
    static final byte IF_STATEMENT = 0x01;
    static final byte FINALLY_STATEMENT = 0x02;
    static final byte ASSIGNMENT_STATEMENT = 0x04;
    private static final byte NESTED_CALL = 0x08;
    private static final byte NEW_EXPR = 0x20;
    public static final byte INSIDE_RETURN = 0x10;


    /**
     * Shared empty default, so elements without arguments allocate nothing, and arguments()
     * returns the shared empty string array for them.
     */
    private static final int[] NO_ARGS = new int[0];

    private byte kind;
    public int name;
    protected byte context;

    /**
     * Holds the declared type id for declarations, the scope id for calls and assignments, and the
     * thrown class id for throws. type() and scope() both read it.
     */
    private int typeOrScope;

    protected int[] argNames = NO_ARGS;

    private int target;
    /**
     * Starts at -1. The factories narrow an int to a byte here, so values above 127 wrap.
     */
    private byte argNum = -1;

    @Override
    public String toString() {
        // A declaration prints as name:type and a call as name plus its argument list. Every other
        // kind falls back to the superclass text.
        if (isVarDeclaration()) {
            return name() + ":" + type();
        } else if (isCallRef()) {
            return name() + ":" + Arrays.toString(arguments());
        } else {
            return super.toString();
        }
    }

    static ASTElement createAssign(int name, int scope, MethodDeclaration currentMethod) {
        ASTElement astElement = new ASTElement(currentMethod);
        astElement.name = name;
        astElement.kind = ASSIGN_KIND;
        astElement.typeOrScope = scope;
        return astElement;
    }

    static ASTElement createConstructorRef(int name, int[] argNameArray, MethodDeclaration currentMethod, int target, byte ctx, int argNum, boolean inCall, boolean inNew) {
        ASTElement astElement = new ASTElement(currentMethod);
        astElement.name = name;
        astElement.kind = NEW_KIND;
        astElement.argNames = argNameArray;
        astElement.argNum = (byte) argNum;
        // A constructor reference can carry both the nested-call bit and the new-expression bit on
        // top of the caller's context.
        if (inCall) ctx |= NESTED_CALL;
        if (inNew) ctx |= NEW_EXPR;
        astElement.context = ctx;
        astElement.target = target;
        return astElement;
    }

    @Override
    NameStorage nameStorage() {
        // Every name lookup goes through the owning method, so parent must be non-null before
        // name(), type() or arguments() are called.
        return parent.nameStorage();
    }

    public String name() {
        return nameStorage().get(name);
    }

    public String type() {
        return nameStorage().get(typeOrScope);
    }

    public String scope() {
        return nameStorage().get(typeOrScope);
    }

    public boolean isVarDeclaration() {
        return kind == VAR_DECL_KIND;
    }

    public boolean isCallRef() {
        return kind == METHOD_CALL_KIND;
    }

    public MethodDeclaration getMethod() {
        return parent;
    }

    public TypeDeclaration getDeclaringType() {
        return parent.getDeclaringType();
    }

    private static final String[] NO_STRING = new String[0];

    public String[] arguments() {
        // Maps each argument id to its text, keeping the order of the calls' arguments.
        if (argNames.length == 0) return NO_STRING;
        String[] rs = new String[argNames.length];
        for (int i = 0; i < argNames.length; i++) {
            rs[i] = nameStorage().get(argNames[i]);
        }
        return rs;
    }

    @Override
    public void write(@Nonnull DataOutputStream ds) throws IOException {
        // The field order and widths here must match read() exactly. kind, context and argNum take
        // one byte each, and name, typeOrScope and target take four bytes each.
        Objects.requireNonNull(ds);
        ds.write(this.kind);
        ds.writeInt(this.name);
        ds.writeInt(this.typeOrScope);
        ds.writeInt(this.target);
        ds.writeByte(this.context);
        ds.writeByte(this.argNum);
        writeIntArray(this.argNames, ds);
    }

    /**
     * Cache shared by all elements, keyed by scope text. A null value marks a failed class lookup,
     * but handleClassName returns early only for non-null values.
     */
    private static final Map<String, Class> CLASS_NAMES = Collections.synchronizedMap(new HashMap<>());

    /**
     * Passes acceptBase = true, so a local declaration can match this element's typeOrScope id as
     * well as the scope text.
     */
    public RefToDecl reference() {
        String scope = scope();
        return resolve(scope, true);
    }

    /**
     * A declaration first tries the unit's qualified-name lookup of its type text, and "T" maps to
     * Object. A constructor call resolves its own name, the class. Everything else, including
     * declarations still unresolved, resolves the scope through reference().
     */
    public String getBaseType() {
        if (isVarDeclaration()) {

            String scope = scope();
            String qName = getDeclaringType().getUnit().lookupQualifiedName(scope);
            if (qName != null) return qName;
            if (scope.equals("T")) return "java.lang.Object";
        }
        if (isConstructorCall()) {
            RefToDecl resolve = resolve(name(), false);
            if (resolve != null) return resolve.resolve();
            else return null;
        }
        RefToDecl reference = reference();
        if (reference != null) return reference.resolve();
        else return null;
    }

    public String resolveAssignmentBase() {
        String name = name();
        RefToDecl r = resolve(name, false);
        if (r != null) return r.resolve();
        return null;
    }

    private RefToDecl resolve(String scope, boolean acceptBase) {
        // Drops generic arguments from the first '<' on, so "List<String>" becomes "List".
        scope = scope.endsWith(">") ? scope.replaceFirst("<.*", "") : scope;
        // An empty scope means an unqualified member of the declaring type.
        if (scope.length() == 0) {
            return new RefToDecl.ThisReference(getDeclaringType());
        } else if (scope.endsWith("()")) {
            int pos = scope.lastIndexOf(".");
            if (pos != -1) {
                RefToDecl m = resolve(scope.substring(0, pos), acceptBase);
                if (m != null) {
                    String nm = scope.substring(pos + 1);
                    // only the method name is needed
                    nm = nm.substring(0, nm.indexOf('('));
                    return m.deriveCall(nm);
                } else {
                    return null;
                }
            } else {
                // A call with no receiver, such as "foo()", is treated as a call on the declaring
                // type.
                return new RefToDecl.ThisReference(getDeclaringType()).deriveCall(StringUtils.removeEnd(scope,"()"));
            }
        } else if (scope.startsWith("((") && scope.endsWith(")")) {
            String psScope = scope.substring(2, scope.indexOf(')'));
            return resolve(psScope, acceptBase);
        } else if (scope.endsWith(".class")) {
            return resolve("java.lang.Class", false);
        } else if (scope.equals("this") || scope.equals("super")) {
            return new RefToDecl.ThisReference(getDeclaringType());
        } else if (scope.endsWith("]")) {
            RefToDecl rm = resolve(scope.substring(0, scope.lastIndexOf('[')), acceptBase);
            if (rm != null) return rm.deriveComponent();
        } else if (scope.startsWith("\"")) {
            return new RefToDecl.StaticCallReference("java.lang.String");
        }
        // Strips "this." so that "this.count" can match the field count.
        scope = StringUtils.removeStart(scope, "this.");
        // The order sets precedence: parameters, locals, fields, imports and local types shadow
        // class names. The switch below is the last fallback.
        RefToDecl parameterDeclaration = handleEntities(scope, acceptBase);
        if (parameterDeclaration != null) return parameterDeclaration;
        RefToDecl classNameDeclaration = handleClassName(scope);
        if (classNameDeclaration != null) return classNameDeclaration;
        switch (scope){
            case "ex":
            case "e":
                return resolve("Throwable", false);
            case "selenium":
                return new RefToDecl.StaticCallReference("selenium");
            case "T":
                return resolve("java.lang.Object", false);
            default: return null;
        }
    }

    private RefToDecl handleClassName(String scope) {
        if (CLASS_NAMES.containsKey(scope)) {
            Class<?> cls = CLASS_NAMES.get(scope);
            if (cls != null) {
                return new RefToDecl.StaticCallReference(cls.getName());
            }
        }
        try {
            // Text shaped like a qualified name is first offered to the unit's external lookup.
            if (isQName(scope)) {
                String name = getDeclaringType().getUnit().lookupExternal(scope);
                if (name != null) {
                    return new RefToDecl.StaticCallReference(name);
                }
            }
            if (scope.equals("System.out") || scope.equals("System.err")) {
                return resolve("java.io.PrintStream", false);
            }
            // Only capitalized or java-prefixed names are loaded, and a bare name gets the
            // java.lang prefix, so "Math" becomes "java.lang.Math". A successful load is cached
            // under the prefixed key.
            if ((Character.isUpperCase(scope.charAt(0)) || scope.startsWith("java")) && isQName(scope)) {
                scope = (scope.contains(".") ? "" : "java.lang.") + scope;
                Class<?> aClass = ClassUtil.forName(scope);
                CLASS_NAMES.put(scope, aClass);
                return new RefToDecl.StaticCallReference(aClass.getName());
            }
        } catch (Exception ignore) {
            // Any exception from the lookup is swallowed and recorded as null under the current,
            // possibly prefixed, scope. The method then returns null.
            CLASS_NAMES.put(scope, null);
        }
        return null;
    }

    private RefToDecl handleEntities(String scope, boolean acceptBase) {
        // The first match wins at each stage: parameters, then local declarations in body order,
        // then fields.
        MethodDeclaration.Parameter[] ps = getMethod().getParameters();
        for (MethodDeclaration.Parameter p : ps) {
            if (p.name.equals(scope)) return new RefToDecl.ParameterReference(p);
        }
        for (ASTElement e : getMethod().body) {
            if (e.isVarDeclaration()) {
                // With acceptBase the match compares declaration ids against this element's own
                // typeOrScope, and also the declaration name against the scope argument.
                if (acceptBase) {
                    if (e.name == this.typeOrScope || e.name().equals(scope)) return new RefToDecl.VarReference(e);
                } else {
                    if (e.name().equals(scope)) {
                        return new RefToDecl.VarReference(e);
                    }
                }
            }
        }
        FieldDeclaration[] fields = getDeclaringType().getAllFields();
        for (FieldDeclaration f : fields) {
            if (f.getName().equals(scope)) return new RefToDecl.FieldReference(f);
        }
        UnitDeclaration unit = getDeclaringType().getUnit();
        String[] imports = unit.getImports();
        // Matches an import by its simple name, so "java.util.List" answers "List". Imports
        // without a dot are skipped.
        for (String s : imports) {
            int id = s.lastIndexOf('.');
            if (id != -1) {
                String shName = s.substring(id + 1);
                if (shName.equals(scope)) return new RefToDecl.StaticCallReference(s);
            }
        }
        TypeDeclaration localType = getDeclaringType().getUnit().lookupType(scope);
        if (localType != null) {
            return new RefToDecl.KnownStaticCallReference(localType);
        }
        return null;
    }

    /**
     * True only when every character is a '.' or a Java identifier character, so casts, calls and
     * spaces fail.
     */
    private boolean isQName(String scope) {
        return scope.chars().allMatch(c -> c == '.' || Character.isJavaIdentifierPart(c));
    }

    @Override
    public void read(@Nonnull DataInputStream ds) throws IOException {
        Objects.requireNonNull(ds);
        // Reads the fields back in the order write() emitted them.
        this.kind = ds.readByte();
        this.name = ds.readInt();
        this.typeOrScope = ds.readInt();
        this.target = ds.readInt();
        this.context = ds.readByte();
        this.argNum = ds.readByte();
        this.argNames = readIntArray(ds);
    }

    /**
     * The parent may be null at construction, but name lookups need it to be set.
     */
    public ASTElement(@Nullable MethodDeclaration methodDeclaration) {
        this.parent = methodDeclaration;
    }

    static ASTElement createVarDecl(int name, int type, MethodDeclaration currentMethod) {
        ASTElement result = new ASTElement(currentMethod);
        result.name = name;
        result.typeOrScope = type;
        // The literal 1 equals VAR_DECL_KIND.
        result.kind = 1;
        return result;
    }

    /**
     * Only the thrown type is set, so name and target stay 0.
     */
    static ASTElement createThrow(int clazzType, MethodDeclaration currentMethod) {
        ASTElement result = new ASTElement(currentMethod);
        result.typeOrScope = clazzType;
        result.kind = THROW_KIND;
        return result;
    }

    /**
     * rightSide is stored as target, the id of the assigned name. 0 means no target, which
     * resolveTargetType reports as "void".
     */
    static ASTElement createMethodRef(int name, int scopeInt, int[] toArray, MethodDeclaration currentMethod, int rightSide, byte currentContext, boolean inCall, int argNum) {
        ASTElement result = new ASTElement(currentMethod);
        result.name = name;
        result.typeOrScope = scopeInt;
        result.kind = METHOD_CALL_KIND;
        result.argNames = toArray;
        result.target = rightSide;
        result.argNum = (byte) argNum;
        if (inCall) currentContext |= NESTED_CALL;
        result.context = currentContext;
        return result;
    }

    /**
     * Equality ignores target, context and argNum. Two elements with the same kind, name, scope
     * and arguments are equal even from different places.
     */
    @Override
    public boolean equals(@Nullable Object other) {
        if (this == other) return true;
        if (other == null || getClass() != other.getClass()) return false;
        ASTElement that = (ASTElement) other;
        if (kind != that.kind) return false;
        if (name != that.name) return false;
        if (typeOrScope != that.typeOrScope) return false;
        return Arrays.equals(argNames, that.argNames);
    }

    @Override
    public int hashCode() {
        // Built from the same four fields as equals, which keeps the two consistent.
        int result = kind;
        result = 31 * result + name;
        result = 31 * result + typeOrScope;
        result = 31 * result + Arrays.hashCode(argNames);
        return result;
    }

    public String[] getArguments() {
        if (argNames.length == 0) return NO_STRING;
        String[] res = new String[argNames.length];
        for (int j = 0; j < argNames.length; j++) {
            res[j] = nameStorage().get(argNames[j]);
        }
        return res;
    }

    /**
     * Returns an array parallel to the arguments, with null left where an argument does not
     * resolve. For example, arguments x and "a" give the type of x and "java.lang.String". Locals
     * match by name only here, since acceptBase is false.
     */
    public String[] resolveArgumentTypes() {
        if (argNames.length == 0) return NO_STRING;
        String[] argTypes = new String[argNames.length];
        int i = 0;
        for (String s : getArguments()) {
            RefToDecl resolve = resolve(s, false);
            if (resolve != null) {


                String tpName = resolve.resolve();
                String baseType = getBaseType();
                if (baseType != null && baseType.equals(tpName)) {
                    Optional.ofNullable(resolve(s, false)).ifPresent(r -> resolve.resolve());
                }
                argTypes[i] = tpName;
            }
            i++;
        }
        return argTypes;
    }

    public boolean isAssignment() {
        return kind == ASSIGN_KIND;
    }

    public String resolveTargetType() {
        // A target of 0 yields "void". A nested call yields null because its target is not a
        // resolvable name.
        if (target == 0) return "void";
        if (isNestedCall()) return null;
        String s = nameStorage().get(target);
        RefToDecl resolve = resolve(s, false);
        if (resolve != null) return resolve.resolve();
        return null;
    }

    public boolean isInFinally() {
        return (context & FINALLY_STATEMENT) != 0;
    }

    public boolean isInAssign() {
        return (context & ASSIGNMENT_STATEMENT) != 0;
    }

    public boolean isInCondition() {
        return (context & IF_STATEMENT) != 0;
    }

    public boolean isNestedCall() {
        return (context & NESTED_CALL) != 0;
    }

    public boolean isConstructorCall() {
        return kind == NEW_KIND;
    }

    /**
     * Returns null for a target of 0, while getBase looks the id up without that check.
     */
    public String getTarget() {
        return target == 0 ? null : nameStorage().get(target);
    }

    public String getBase() {
        return nameStorage().get(target);
    }

    public boolean inReturn() {
        return (context & INSIDE_RETURN) != 0;
    }

    /**
     * Returns the raw typeOrScope text without any resolution.
     */
    public String getUnresolvedType() {
        return nameStorage().get(this.typeOrScope);
    }

    public boolean isThrow() {
        return kind==THROW_KIND;
    }
}
