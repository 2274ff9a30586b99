/*
 * Resolves generic return and parameter types of a runtime class's methods by reading their
 * reflective generic signatures. It replaces the class's own type variables with the names in
 * TemplateArgs.bound(), matched by position. Public methods, inherited ones included, are grouped
 * by name once in the constructor, and declarations are matched to them by name and parameter
 * count. processType does the substitution for one type, while adapt, getTemplateArgs and modify
 * walk the parameterized supertypes to carry arguments up to a target supertype. Whatever cannot
 * be resolved yields the raw declared type, an empty array or the unchanged arguments.
 */
package com.huawei.code.complete.bundle;

import com.huawei.code.ast.usagedata.UsageDataService;
import com.huawei.code.complete.context.TemplateArgs;
import com.huawei.code.complete.context.parameters.ParameterizedType;

import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Класс-помощник для разрешения generics библиотечных классов с помощью рефлекшена.
 */
public class ClassReflectionBasedTemplateResolver implements ITemplateResolver {
    private final Class<?> aClass;
    /**
     * Method name to every public method with that name, so overloads share one list.
     */
    private final Map<String, List<Method>> methods;

    /**
     * Конструктор класса
     *
     * @param aClass класс, к которому проводится рефлексия
     */
    public ClassReflectionBasedTemplateResolver(@Nonnull Class<?> aClass) {
        Objects.requireNonNull(aClass);
        this.aClass = aClass;
        this.methods = new HashMap<>();
        // getMethods gives public methods only, including those inherited from superclasses and
        // interfaces.
        for (Method method : aClass.getMethods()) {
            List<Method> methods = this.methods.computeIfAbsent(method.getName(), k -> new ArrayList<>());
            methods.add(method);
        }
    }

    @Override
    public ParameterizedType resolveMethodGenericReturnType(@Nonnull MethodDeclaration declaration, @Nullable TemplateArgs args) {
        Objects.requireNonNull(declaration);
        try {
            List<Method> methods = this.methods.get(declaration.getName());
            //TODO: возможно есть смысл как-то пытаться разрешать полностью
            if (methods != null && args != null && methods.size() == 1) {
                for (Method method : methods) {// по-хорошему должен быть только один executable
                    if (method.getParameterTypes().length == declaration.parameterCount()) {
                        Type genericReturnType = method.getGenericReturnType();
                        // The raw declared type is the fallback for a partly resolved
                        // parameterized result; a null result falls through to the same raw type
                        // below.
                        ParameterizedType resolved = processType(declaration, args, genericReturnType, new ParameterizedType(declaration.getType()));
                        if (resolved != null) return resolved;
                    }
                }
            }
        } catch (Exception e) {
            // Any reflective failure is reported and the raw declared type is returned instead of
            // throwing.
            UsageDataService.reportError(e);
        }
        return new ParameterizedType(declaration.getType());
    }

    /**
     * находим тип с подставленными generics с помощью рефлекшена
     *
     * @param declaration  - объявление метода
     * @param args         - уже известные нам temple args
     * @param genericType  - дефолтный тип
     * @param fallback     - вариант для отката
     * @return - найденный тип, fallback, если аргументы разрешены не все, или null
     */
    private ParameterizedType processType(MethodDeclaration declaration, TemplateArgs args, Type genericType, ParameterizedType fallback) {
        // Only the class's own type parameters are searched; a method-level variable gives index
        // -1 and stays unresolved. E.g. Box<T> with bound {java.lang.String} and return type T
        // gives java.lang.String.
        if (genericType instanceof TypeVariable<?>) {//это T
            int index = Arrays.asList(aClass.getTypeParameters()).indexOf(genericType);
            String[] bound = args.bound();
            if (bound != null && bound.length > index && index >= 0) {//если количество не сходится, то ничего не делаем
                return new ParameterizedType(bound[index]);
            }
        }
        if (genericType instanceof java.lang.reflect.ParameterizedType) {
            //T<E> - разбираем строго com.P<A> и вне его
            java.lang.reflect.ParameterizedType pm = (java.lang.reflect.ParameterizedType) genericType;
            if (pm.getRawType() instanceof Class<?>) {
                Type[] actualTypeArguments = pm.getActualTypeArguments();
                String[] tbounds = new String[actualTypeArguments.length];
                int num = 0;
                // Each argument must be a class type variable that has a bound; a concrete type,
                // wildcard or nested generic leaves a null slot and returns fallback. E.g. List<T>
                // with {java.lang.String} becomes java.util.List<java.lang.String>, while
                // Map<String, T> returns fallback.
                for (Type t : actualTypeArguments) {
                    if (t instanceof TypeVariable) {
                        String[] bound = args.bound();
                        int index = Arrays.asList(aClass.getTypeParameters()).indexOf(t);
                        if (bound != null && bound.length > index && index >= 0) {//если количество не сходится, то ничего не делаем
                            tbounds[num] = bound[index];
                        }
                    }
                    if (tbounds[num] == null) return fallback;//возвращаем fallback для любых частичных
                    num++;
                }
                return new ParameterizedType(((Class<?>) pm.getRawType()).getName(), tbounds);
            }
        }
        // Plain classes, arrays, wildcards and unresolved variables end here with null.
        return null;
    }

    @Override
    @Nonnull
    public ParameterizedType[] resolveMethodGenericArguments(@Nonnull MethodDeclaration declaration, @Nullable TemplateArgs args) {
        Objects.requireNonNull(declaration);
        List<Method> methods = this.methods.get(declaration.getName());
        // Overloads are tried in getMethods order and the first with the right parameter count
        // decides; an unresolvable parameter there ends with an empty array without trying later
        // overloads.
        if (methods != null && args != null) {
            for (Method m : methods) {
                Type[] targs = m.getGenericParameterTypes();
                if (targs.length == declaration.parameterTypes().length) {
                    ParameterizedType[] result = new ParameterizedType[targs.length];
                    for (int i = 0; i < targs.length; i++) {
                        // With a null fallback even a non-generic parameter such as String makes
                        // the whole result empty.
                        ParameterizedType tp = processType(declaration, args, targs[i], null);
                        if (tp == null) {//не смогли разрешить
                            return new ParameterizedType[0];
                        }
                        result[i] = tp;
                    }
                    return result;
                }
            }
        }
        return new ParameterizedType[0];
    }


    @Override
    public TemplateArgs adaptToSuperType(@Nullable TemplateArgs resolve, @Nullable ClassDeclaration declaration, @Nullable IClassDeclaration initial) {
        // Null passes through; otherwise the arguments are carried from aClass up to declaration,
        // and if no path is found the input comes back unchanged.
        if (resolve == null) {
            return null;
        }
        TemplateArgs adapt = adapt(aClass, declaration, resolve);
        if (adapt != null) {
            return adapt;
        }
        return resolve;
    }

    /**
     * Tries the generic superclass first, then the generic interfaces in declaration order,
     * returning the first path that reaches the target; supertypes written without type arguments
     * are not followed.
     */
    private TemplateArgs adapt(Class<?> clazz, IClassDeclaration initial, TemplateArgs resolve) {
        if (clazz != null) {
            Type genericSuperclass = clazz.getGenericSuperclass();
            if (genericSuperclass instanceof java.lang.reflect.ParameterizedType) {
                TemplateArgs templateArgs = getTemplateArgs(clazz, initial, resolve, (java.lang.reflect.ParameterizedType) genericSuperclass);
                if (templateArgs != null) {
                    return templateArgs;
                }
            }
            Type[] genericInterfaces = clazz.getGenericInterfaces();
            for (Type t : genericInterfaces) {
                if (t instanceof java.lang.reflect.ParameterizedType) {
                    TemplateArgs templateArgs = getTemplateArgs(clazz, initial, resolve, (java.lang.reflect.ParameterizedType) t);
                    if (templateArgs != null) {
                        return templateArgs;
                    }
                }
            }
        }
        return null;
    }

    /**
     * One step of the walk: if clazz is the target the arguments are kept; otherwise they are
     * rewritten for this supertype and returned if it is the target, or passed further up. E.g.
     * Box<T> implements Supplier<T> with {java.lang.String} and target Supplier gives
     * {java.lang.String}.
     */
    private TemplateArgs getTemplateArgs(Class<?> clazz, IClassDeclaration initial, TemplateArgs resolve, java.lang.reflect.ParameterizedType genericSuperclass) {
        if (clazz.getName().equals(initial.getName())) {
            return resolve;
        }
        Type[] actualTypeArguments = genericSuperclass.getActualTypeArguments();
        TypeVariable<?>[] ourArguments = clazz.getTypeParameters();
        TemplateArgs modified = modify(clazz, resolve, ourArguments, actualTypeArguments);
        Type rawType = genericSuperclass.getRawType();
        if (rawType instanceof Class) {
            if (((Class<?>) rawType).getName().equals(initial.getName())) {
                return modified;
            }

        }
        // Recursion follows only the class that is this supertype's raw type, so the walk climbs
        // along the generic path being examined.
        TemplateArgs adapt = clazz.getSuperclass() == rawType ? adapt(clazz.getSuperclass(), initial, modified) : null;//рекурсией вызываем то для суперкласса
        if (adapt != null) {
            return adapt;
        }
        for (Class<?> c : clazz.getInterfaces()) {
            adapt = c == rawType ? adapt(c, initial, modified) : null;
            if (adapt != null) {
                return adapt;
            }
        }
        return null;
    }


    /**
     * Builds the supertype's arguments by position: a type variable takes the bound at its index
     * among clazz's parameters, a concrete class takes its name, and anything else stays null.
     * E.g. Foo<A, B> extends Bar<B, String> with {X, Y} gives {Y, java.lang.String}.
     */
    private TemplateArgs modify(Class<?> clazz, TemplateArgs templateArgs, TypeVariable[] ourArguments, Type[] actualTypeArguments) {
        String[] args = new String[actualTypeArguments.length];
        String[] bounds = templateArgs.bound();
        for (int i = 0; i < args.length; i++) {
            Type t = actualTypeArguments[i];
            if (t instanceof TypeVariable<?>) {
                int index = Arrays.asList(ourArguments).indexOf(t);
                if (index >= 0 && index < bounds.length) {//все ок
                    args[i] = bounds[index];
                }
            }
            if (t instanceof Class<?>) {
                args[i] = ((Class<?>) t).getName();
            }
        }
        return new TemplateArgs(args);
    }
}
