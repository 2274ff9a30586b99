/*
 * Adapts a parsed type declaration to the ClassWrapper view. Fields are wrapped in
 * LocalFieldWrapper, and methods go through the createMethodWrapper hook, which gives
 * LocalMethodWrapper by default. Referenced types such as the superclass and interfaces become
 * unresolved-type wrappers via resolve, which subclasses can override. Constructors are kept apart
 * from ordinary methods, and a default one is supplied when a class declares none.
 */
package com.huawei.code.complete.local;

import com.huawei.code.complete.bundle.ClassWrapper;
import com.huawei.code.complete.bundle.UnknownClassWrapper;
import com.huawei.code.data.collection.partial.ast.FieldDeclaration;
import com.huawei.code.data.collection.partial.ast.MethodDeclaration;
import com.huawei.code.data.collection.partial.ast.TypeDeclaration;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Objects;

import javax.annotation.Nonnull;

public class LocalWrapper extends ClassWrapper {

    /**
     * Shared empty result for declarations that report no fields.
     */
    public static final FieldWrapper[] NO_FIELDS = new FieldWrapper[0];
    private final TypeDeclaration declaration;

    public LocalWrapper(@Nonnull TypeDeclaration t) {
        declaration = Objects.requireNonNull(t);
    }

    @Override
    public boolean isThirdParty() {
        return declaration.isThirdParty();
    }

    @Override
    public FieldWrapper[] getDeclaredFields() {
        FieldDeclaration[] fields = declaration.getFields();
        if (fields == null) {
            return NO_FIELDS;
        }

        FieldWrapper[] res = new FieldWrapper[fields.length];
        int num = 0;

        for (FieldDeclaration f : fields) {
            res[num++] = new LocalFieldWrapper(f);
        }
        return res;
    }

    @Override
    public String getName() {
        return declaration.getQualifiedName();
    }

    @Override
    public ClassWrapper[] getInterfaces() {
        // For an interface, the declared supertypes are its extended interfaces, so they are
        // reported as interfaces. A class reports its implemented interfaces instead.
        if (isInterface()) {
            String[] superTypes = declaration.getSuperTypes();
            declaration.getSuperTypes();
            return wrap(superTypes);
        }

        return wrap(declaration.getSuperInterfaces());
    }

    /**
     * Keeps the order of the given names, with one wrapper per name.
     */
    private ClassWrapper[] wrap(String[] superTypes) {
        ClassWrapper[] we = new ClassWrapper[superTypes.length];

        int num = 0;
        for (String s: superTypes) {
            UnknownClassWrapper unknownClassWrapper = resolve(s);
            we[num++] = unknownClassWrapper;

        }
        return we;
    }

    /**
     * Qualifies a name against the declaration's context. Names that cannot be qualified become
     * the placeholder "$UNK", so callers always get a wrapper.
     */
    protected UnknownClassWrapper resolve(String s) {
        String name = declaration.lookupQualifiedName(s, false);
        if (name == null) {
            name = "$UNK";
        }
        return new UnknownClassWrapper(name);
    }

    @Override
    public ClassWrapper getSuperclass() {
        // Interfaces have no superclass. For classes, only the first declared superclass is used,
        // and a class with none gives null.
        if (isInterface()) {
            return null;
        }

        String[] superTypes = declaration.getSuperClasses();

        if (superTypes.length > 0) {
            return resolve(superTypes[0]);
        }
        return null;
    }

    /**
     * Relies on getModifiers, whose added fixed bit does not overlap the interface flag, so the
     * declared flag alone decides.
     */
    @Override
    public boolean isInterface() {
        return Modifier.isInterface(getModifiers());
    }


    /**
     * A fixed bit is OR'd onto the declared modifiers, as the field and method wrappers do with
     * Modifier.STRICT.
     */
    @Override
    public int getModifiers() {
        return declaration.getModifiers() | 0x80;
    }

    @Override
    public boolean hasGenerics() {
        return declaration.hasGenerics();
    }

    public String[] getGenericTypeParameters() {
        return declaration.getTypeParameters();
    }

    /**
     * Enums and annotations are never reported here, whatever the declaration holds.
     */
    @Override
    public boolean isEnum() {
        return false;
    }

    @Override
    public boolean isAnnotation() {
        return false;
    }

    /**
     * Methods whose name equals the declaration's name are skipped, which keeps constructor-named
     * members out of the ordinary method list. getConstructors supplies constructors instead.
     */
    @Override
    public MethodWrapper[] getDeclaredMethods() {
        MethodDeclaration[] methods = declaration.getMethods();
        ArrayList<MethodWrapper> wrappers = new ArrayList<>();

        for (MethodDeclaration m : methods) {
            if (!m.getName().equals(declaration.getName())) {
                wrappers.add(createMethodWrapper(m));
            }
        }

        return wrappers.toArray(new MethodWrapper[wrappers.size()]);
    }

    /**
     * Factory hook so that subclasses can supply their own method wrapper. Both getDeclaredMethods
     * and getConstructors use it.
     */
    protected LocalMethodWrapper createMethodWrapper(MethodDeclaration m) {
        return new LocalMethodWrapper(m);
    }

    @Override
    public MethodWrapper[] getConstructors() {
        MethodDeclaration[] methods = declaration.getMethods();
        ArrayList<MethodWrapper> methodWrappers = new ArrayList<>();

        for (MethodDeclaration m : methods) {
            // Constructors are picked by the declaration's own flag rather than by name.
            if (m.isConstructor()) {
                methodWrappers.add(createMethodWrapper(m));
            }
        }

        // With no declared constructor, a class is given a public no-argument constructor returning
        // this type, matching the implicit default constructor.
        if (methodWrappers.isEmpty() && !isInterface()) {
            // The synthesized constructor has no parameters or exceptions. It reports this wrapper
            // as both its return type and its type, and this type's name as its name.
            methodWrappers.add(new MethodWrapper() {
                @Override
                public ClassWrapper getReturnType() {
                    return LocalWrapper.this;
                }

                @Override
                public ClassWrapper[] getExceptionTypes() {
                    return new ClassWrapper[0];
                }

                @Override
                public ClassWrapper[] getParameterTypes() {
                    return new ClassWrapper[0];
                }

                @Override
                public int getModifiers() {
                    return Modifier.PUBLIC | Modifier.STRICT;
                }

                @Override
                public String getName() {
                    return LocalWrapper.this.getName();
                }

                @Override
                public ClassWrapper getType() {
                    return LocalWrapper.this;
                }
            });
        }

        return methodWrappers.toArray(new MethodWrapper[methodWrappers.size()]);
    }

}
