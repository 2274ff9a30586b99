/*
 * Adapts a parsed method declaration to ClassWrapper.MethodWrapper so that source methods can be
 * handled like reflected ones. Type names come from the declaration and its declaring type. A
 * return or parameter type that is exactly one of the declaring type's type parameters becomes
 * java.lang.Object, other names go through the declaration's own resolution, and an unresolved
 * name falls back to a placeholder. Generic arguments are read by cutting out the text between the
 * angle brackets of a type string.
 */
package com.huawei.code.complete.local;

import com.huawei.code.complete.bundle.ClassWrapper;
import com.huawei.code.complete.bundle.UnknownClassWrapper;
import com.huawei.code.complete.context.TemplateArgs;
import com.huawei.code.complete.util.TypeNameUtil;
import com.huawei.code.data.collection.partial.ast.MethodDeclaration;
import com.huawei.code.data.collection.partial.ast.RefToDecl;
import com.huawei.code.data.collection.partial.ast.TypeDeclaration;

import java.lang.reflect.Modifier;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nonnull;

public class LocalMethodWrapper extends ClassWrapper.MethodWrapper {

    /**
     * Placeholder name used when a return or parameter type cannot be resolved.
     */
    public static final String UNKNOWN = "unknown";
    /**
     * Shared empty result for methods with no throws clause.
     */
    public static final ClassWrapper[] NO_CLASSES = new ClassWrapper[0];
    protected final MethodDeclaration declaration;

    public LocalMethodWrapper(@Nonnull MethodDeclaration m) {
        this.declaration = Objects.requireNonNull(m);
    }

    @Override
    public int getModifiers() {
        // The fixed bit Modifier.STRICT is always OR'd onto the declared modifiers, as for local fields.
        return  declaration.getModifiers() | Modifier.STRICT;
    }

    @Override
    public String getName() {
        return declaration.getName();
    }

    @Override
    public ClassWrapper getType() {
        // Only an exact textual match with a type parameter counts. In class Box<T>, a method
        // returning T yields java.lang.Object, while one returning List<T> falls through to normal
        // resolution.
        if (declaration.getDeclaringType().hasGenerics()) {
            TypeDeclaration classDeclaration = declaration.getDeclaringType();
            String[] typeParameters = classDeclaration.getTypeParameters();
            String returnType = declaration.getReturnType();

            for (String t : typeParameters) {
                if (returnType.equals(t)) {
                    return new UnknownClassWrapper("java.lang.Object");
                }
            }
        }

        String resolvedReturnType = declaration.getResolvedReturnType();
        if (resolvedReturnType == null) {
            resolvedReturnType = UNKNOWN;
        }
        return new UnknownClassWrapper(resolvedReturnType);
    }

    /**
     * Gives the position of the return type in the declaring type's parameter list, e.g. 1 for a
     * method returning V in Pair<K, V>. Any other return type defers to the superclass.
     */
    @Override
    public int getReturnTypeBound() {
        if (declaration.getDeclaringType().hasGenerics()) {
            TypeDeclaration classDeclaration = declaration.getDeclaringType();
            String[] typeParameters = classDeclaration.getTypeParameters();
            String returnType = declaration.getReturnType();

            for (int i = 0; i < typeParameters.length; i++) {
                if (typeParameters[i].equals(returnType)) {
                    return i;
                }
            }
        }
        return super.getReturnTypeBound();
    }

    /**
     * Same value as getType, so both keep the type-parameter-to-Object rule.
     */
    @Override
    public ClassWrapper getReturnType() {
        return getType();
    }

    @Override
    public TemplateArgs getReturnTemplateArguments() {
        String returnType = declaration.getReturnType();
        return toTemplateArgs(returnType);
    }

    @Override
    @Nonnull
    public TemplateArgs[] getParameterTemplateArguments() {
        MethodDeclaration.Parameter[] parameters = declaration.getParameters();

        // The array is created on the first parameter that has generic arguments and is sized to
        // all parameters. Slots for parameters without them stay null, so each index still matches
        // the parameter's position.
        TemplateArgs[] args = null;
        int num = 0;

        for (MethodDeclaration.Parameter p: parameters) {
            TemplateArgs templateArgs = toTemplateArgs(p.type);
            if (templateArgs != null) {
                if (args == null) {
                    args = new TemplateArgs[parameters.length];
                }
                 args[num] = templateArgs;
            }
            num++;
        }

        // When no parameter had generic arguments, an empty array is returned instead of null.
        return Optional.ofNullable(args).orElseGet(() -> new TemplateArgs[0]);

    }

    /**
     * Takes the text between the first '<' and the last '>', so "Map<K, List<V>>" gives "K,
     * List<V>". That text is split by TypeNameUtil.splitGenericsStr, and each trimmed part is
     * looked up against the declaring type, keeping the raw part when the lookup gives null. A
     * string without both brackets yields null.
     */
    TemplateArgs toTemplateArgs(String returnType) {
        int i = returnType.indexOf('<');
        if (i != -1) {
            int i1 = returnType.lastIndexOf('>');
            if (i1 != -1) {
                String substring = returnType.substring(i + 1, i1);
                List<String> split = TypeNameUtil.splitGenericsStr(substring);
                String[] args =  new String[split.size()];
                int num = 0;

                for (String part: split) {
                    String s = part.trim();
                    String qt = declaration.getDeclaringType().lookupQualifiedName(s, true);
                    if (qt == null) {
                        qt = s;
                    }
                    args[num++] = qt;
                }
                return new TemplateArgs(args);

            }
        }
        return null;
    }

    @Override
    public ClassWrapper[] getExceptionTypes() {
        String[] exceptions = declaration.getThrows();
        if (exceptions != null && exceptions.length > 0) {
            ClassWrapper[] result = new ClassWrapper[exceptions.length];
            int num = 0;

            for (String e : exceptions) {
                // Throws names the declaring type cannot qualify are reported as
                // java.lang.Exception rather than dropped, so the result length always equals the
                // length of the throws clause.
                String name = declaration.getDeclaringType().lookupQualifiedName(e, false);
                if (name == null) {
                    name = Exception.class.getName();
                }
                result[num++] = new UnknownClassWrapper(name);
            }
            return result;
        }
        return NO_CLASSES;
    }

    @Override
    public ClassWrapper[] getParameterTypes() {
        MethodDeclaration.Parameter[] parameters = declaration.getParameters();
        ClassWrapper[] result = new ClassWrapper[parameters.length];
        int num = 0;
        // The label lets a type-parameter match skip the resolution below and go straight to the
        // next parameter, so each parameter fills exactly one slot, in order.
        paramloop:
        for (MethodDeclaration.Parameter p : parameters) {

            if (declaration.getDeclaringType().hasGenerics()) {
                TypeDeclaration classDeclaration = declaration.getDeclaringType();
                String[] typeParameters = classDeclaration.getTypeParameters();

                for (String t : typeParameters) {
                    if (t.equals(p.type)) {
                        result[num++] = new UnknownClassWrapper("java.lang.Object");
                        continue paramloop;
                    }
                }
            }

            // Types that are not type parameters are resolved through a parameter reference, with
            // UNKNOWN as the fallback.
            String resolve = new RefToDecl.ParameterReference(p).resolve();
            if (resolve == null) resolve = UNKNOWN;
            result[num++] = new UnknownClassWrapper(resolve);
        }
        return result;
    }

    /**
     * Names are returned in declaration order, aligned with getParameterTypes.
     */
    public String[] getParameterNames() {
        MethodDeclaration.Parameter[] parameters = declaration.getParameters();
        String[] result = new String[parameters.length];
        int num = 0;
        for (MethodDeclaration.Parameter p : parameters) {
            result[num++] = p.name;
        }
        return result;
    }
}
