/*
 * Holds, per type name, a list of method names each paired with option strings, deserialized once
 * from a bundled resource, and turns a matching entry into constant suggestions. options starts at
 * the method's declaring class and climbs superclasses until a class with entries is found, then
 * uses the first entry with the method's name, resolving each "Type.CONSTANT" string to a constant
 * of a class in the javax.swing package.
 */
package com.huawei.code.complete.bundle;

import com.huawei.code.complete.context.IAccessOption;
import com.huawei.code.complete.context.InstanceAccessCollector;
import com.huawei.code.complete.context.options.ConstantAccess;
import com.huawei.code.complete.util.ObjectUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * Bean getter and setter constraints.
 */
public class BeanConstraints implements Serializable {
	private BeanConstraints() {
	}

	private static class LazyHolder {
		/**
		 * Initialized by the JVM the first time getInstance touches the holder class, so the
		 * resource is read only on first use.
		 */
		private static final BeanConstraints INSTANCE = (BeanConstraints) ObjectUtil
				.loadFromStream(BeanConstraints.class.getResourceAsStream("/bean_constraints.dat"));
	}

	/**
	 * Return the static instance (singeleton) of bean constraints.
	 * 
	 * @return the {@link BeanConstraints} instance
	 */
	public static BeanConstraints getInstance() {
		return LazyHolder.INSTANCE;
	}

	static class Constraint implements Serializable {
		public static final long serialVersionUID = 10L;
		protected String methodName;
		protected String[] options;

		Constraint(String methodName, String[] defaults) {
			this.methodName = methodName;
			this.options = defaults;
		}
	}

	public static final long serialVersionUID = 10L;

	/**
	 * Keyed by the name getName() returns for a class; add appends without checking for
	 * duplicates, and options takes the first entry whose method name matches.
	 */
	protected Map<String, List<Constraint>> constraints = new HashMap<>();

	void add(String typeName, String methodName, String[] defaults) {
		List<Constraint> constraints = this.constraints.computeIfAbsent(typeName, key -> new ArrayList<>());
		constraints.add(new Constraint(methodName, defaults));
	}

	/**
	 * Return a list of constant options for the argument in setter or getter
	 * method <code>method</code>.
	 * 
	 * @param resolver
	 *            - the collector used to resolve classes
	 * @param method
	 *            - setter or getter method
	 * @return list of suggestions if any or <code>null</code> otherwise
	 */
	@SuppressWarnings("null")
	public List<IAccessOption> options(@Nonnull InstanceAccessCollector resolver, @Nonnull MethodDeclaration method) {
		Objects.requireNonNull(resolver);
		Objects.requireNonNull(method);
		IClassDeclaration clazz = method.declaringClass();
		List<Constraint> constraint = constraints.get(clazz.getName());
		// For an interface only its own name is looked up; for a class the walk ends at the first
		// class with entries, or when there is no superclass or it is java.lang.Object.
		while (constraint == null && !clazz.isInterface()) {
			String name = clazz.getSuperClass();
			if (name == null || name.equals("java.lang.Object")) {
				break;
			}
			clazz = resolver.resolve(name);
			constraint = constraints.get(clazz.getName());
		}

		if (constraint == null) {
			return null;
		}
		for (Constraint check : constraint) {
			if (check.methodName.equals(method.getName())) {
				ArrayList<IAccessOption> result = new ArrayList<>();
				// Each option string must contain a dot: for "SwingConstants.LEFT", enumName is
				// "SwingConstants", option is "LEFT" and the class resolved is
				// "javax.swing.SwingConstants".
				for (String def : check.options) {
					int index = def.lastIndexOf('.');
					String enumName = def.substring(0, index);
					String option = def.substring(index + 1);
					String fullName = "javax.swing." + enumName;
					IClassDeclaration enumClass = resolver.resolve(fullName);
					result.add(new ConstantAccess(enumClass, option, 2000));
				}
				return result;
			}
		}

		return null;
	}

}
