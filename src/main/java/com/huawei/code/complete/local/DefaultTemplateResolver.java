/*
 * Resolves generic return and parameter types for a method from per-class generics records, looked
 * up by the declaring class's name and then by method name. A missing record yields null for a
 * return type or an empty array for arguments, and adapting to a super type passes the arguments
 * through unchanged.
 */
package com.huawei.code.complete.local;

import com.huawei.code.complete.bundle.ClassDeclaration;
import com.huawei.code.complete.bundle.IClassDeclaration;
import com.huawei.code.complete.bundle.ITemplateResolver;
import com.huawei.code.complete.bundle.MethodDeclaration;
import com.huawei.code.complete.bundle.ReflectionBuilder;
import com.huawei.code.complete.context.TemplateArgs;
import com.huawei.code.complete.context.parameters.ParameterizedType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A handler on some kind of local scenarios when type generics aren't correctly taken over
 *
 */
public class DefaultTemplateResolver implements ITemplateResolver {

	/**
	 * Keyed by the name that declaringClass().getName() returns; each store holds one record per
	 * method name, possibly several for overloads.
	 */
	private final Map<String, ReflectionBuilder.GenericsInfoStore> generics;

	/**
	 * Instantiates a new default template handler.
	 *
	 * @param generics the discovered generics data
	 */
	public DefaultTemplateResolver(@Nonnull Map<String, ReflectionBuilder.GenericsInfoStore> generics) {
		Objects.requireNonNull(generics);
		this.generics = generics;
	}

	@Override
	public ParameterizedType resolveMethodGenericReturnType(@Nonnull MethodDeclaration declaration,
			@Nullable TemplateArgs args) {
		Objects.requireNonNull(declaration);
		String name = declaration.declaringClass().getName();
		boolean hasGenerics = generics.containsKey(name);
		if (hasGenerics) {
			ReflectionBuilder.GenericsInfoStore genericsInfoStore = generics.get(name);
			for (ReflectionBuilder.MethodGenerics mr : genericsInfoStore.args) {
				Objects.requireNonNull(mr.methodName);
				if (mr.methodName.equals(declaration.getName())) {
					// With no caller arguments, the record's stored return bound wraps the
					// declared type; with arguments, genericRType picks one of the caller's
					// bounds, e.g. genericRType 1 with bound {"K","V"} gives
					// ParameterizedType("V").
					if (mr.genericReturn != null && args == null) {
						String[] bound = mr.genericReturn.bound();
						return new ParameterizedType(declaration.getType(), bound);
					} else if (mr.genericRType != -1 && args != null) {
						String[] bound = args.bound();
						// An index past the caller's bounds falls through, so the loop keeps
						// checking later records with the same name.
						if (bound.length > mr.genericRType) {
							return new ParameterizedType(bound[mr.genericRType]);
						}
					}
				}
			}
		}
		return null;
	}

	@Override
	@Nonnull
	public ParameterizedType[] resolveMethodGenericArguments(@Nonnull MethodDeclaration declaration,
			@Nullable TemplateArgs args) {
		Objects.requireNonNull(declaration);
		String name = declaration.declaringClass().getName();
		// Only applies when no caller arguments are given; a constructor record is stored under
		// the class's simple name.
		if (args == null && generics.containsKey(name)) {
			ReflectionBuilder.GenericsInfoStore genericsInfoStore = generics.get(name);
			for (ReflectionBuilder.MethodGenerics methodGenerics : genericsInfoStore.args) {
				Objects.requireNonNull(methodGenerics.methodName);
				if (methodGenerics.methodName.equals(declaration.getName()) ||
						(declaration.isConstructor() && methodGenerics.methodName.equals(declaration.declaringClass().getSimpleName()))) {
					int num = 0;
					String[] parameterTypes = declaration.parameterTypes();
					List<ParameterizedType> result = new ArrayList<>();
					// Pairs each parameter with the generic entry at the same index and stops at
					// the shorter list, so three parameters with two entries give two results.
					for (String ptype : parameterTypes) {
						if (num < methodGenerics.genericParams.length) {
							TemplateArgs genericParam = methodGenerics.genericParams[num];
							if (genericParam != null) {
								result.add(new ParameterizedType(ptype, genericParam.bound()));
							} else {
								result.add(new ParameterizedType(ptype));
							}
						} else
							break;
						num++;
					}
					return result.toArray(new ParameterizedType[0]);
				}
			}
		}

		// An empty array, not null, keeps the @Nonnull contract for callers.
		return new ParameterizedType[0];
	}

	@Override
	public TemplateArgs adaptToSuperType(
			@Nullable TemplateArgs resolve,
			@Nullable ClassDeclaration declaration,
			@Nullable IClassDeclaration initial) {
		return resolve;
	}

}
