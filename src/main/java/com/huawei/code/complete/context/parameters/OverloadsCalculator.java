/*
 * Ranks the overloads a call could target using recorded usage statistics. MethodFiller gathers
 * methods with the same name and return type from the declaring class and its supertypes.
 * getEstimatedDeclarations then weighs each candidate by how often calls used its parameter count,
 * and by how well the recorded argument types fit its parameter types (handleDeclarations and
 * isOk). Results are cached per declaration in computed, so later queries for the same declaration
 * return the stored object.
 */
package com.huawei.code.complete.context.parameters;

import com.huawei.code.complete.bundle.ArgValueInfoProvider;
import com.huawei.code.complete.bundle.ArgumentValuesInfo;
import com.huawei.code.complete.bundle.IClassDeclaration;
import com.huawei.code.complete.bundle.MethodDeclaration;
import com.huawei.code.complete.context.IClassResolver;
import com.huawei.code.complete.features.MethodUsageFeatures;
import com.huawei.code.complete.features.MethodUsageFeatures.ArgTypeStat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.objectweb.asm.Type;

public class OverloadsCalculator {

	public static final String JAVA_LANG_OBJECT = "java.lang.Object";
	/**
	 * Used both to resolve supertypes by name and to answer subtype checks in isOk.
	 */
	private final IClassResolver resolver;

	/**
	 * Cache filled by getEstimatedDeclarations; lookups rely on MethodDeclaration's equals and
	 * hashCode.
	 */
	protected Map<MethodDeclaration, EstimatedDeclarations> computed = new HashMap<>();

	public OverloadsCalculator(@Nonnull IClassResolver resolver) {
		Objects.requireNonNull(resolver);
		this.resolver = resolver;
	}

	/**
	 * Collects matching methods across a type hierarchy. One instance accumulates into possible
	 * and visited across its recursive fill calls, so each query needs a fresh instance.
	 */
	public static class MethodFiller {
		protected List<MethodDeclaration> possible = new ArrayList<>();
		int level;
		private boolean collectAll = false;
		/**
		 * Parameter-type lists already taken. The current class is scanned before its supertypes,
		 * so a subclass method hides the same signature higher up unless collectAll is set.
		 */
		Set<List<String>> visited = new HashSet<>();

		public MethodFiller() {
		}

		public MethodFiller(boolean collectAll) {
			this.collectAll = collectAll;
		}

		public List<MethodDeclaration> fill(@Nonnull IClassDeclaration declaration, @Nullable String name,
				@Nonnull String type, @Nonnull IClassResolver collector) {
			Objects.requireNonNull(declaration);
			Objects.requireNonNull(type);
			Objects.requireNonNull(collector);
			// Stops four supertype steps deep: levels 0 to 3 are scanned, and level 4 returns at
			// once.
			if (level > 3) {
				return possible;
			}
			for (MethodDeclaration method : declaration.getMethods()) {
				// A null name matches nothing, and a wanted type of "void" accepts any return
				// type. visited.add runs before collectAll is checked, so signatures are recorded
				// even when duplicates are kept.
				if (method.getName().equals(name)
						&& (type.equals("void") || method.getType().equals(type))
						&& (visited.add(Arrays.asList(method.parameterTypes())) || collectAll)) {
					possible.add(method);
				}
			}
			// Interfaces, or any type when collectAll is set, walk their super-interfaces; other
			// classes walk only the superclass chain. A null from resolve makes the nested fill
			// throw NullPointerException.
			if (declaration.isInterface() || collectAll) {
				String[] superInterfaces = declaration.getSuperInterfaces();
				for (String superInterface : superInterfaces) {
					if (!superInterface.equals(JAVA_LANG_OBJECT)) {
						IClassDeclaration resolve = collector.resolve(
								superInterface);
						try {
							// Restoring level in finally keeps the depth counter balanced if a
							// nested call throws.
							level++;
							fill(resolve, name, type, collector);
						} finally {
							level--;
						}
					}
				}
			} else {
				String superClass = declaration.getSuperClass();
				if (superClass != null && !superClass.equals(JAVA_LANG_OBJECT)) {
					IClassDeclaration resolve = collector.resolve(
							superClass);
					try {
						level++;
						fill(resolve, name, type, collector);
					} finally {
						level--;

					}
				}
			}
			return possible;
		}
	}

	private List<MethodDeclaration> getMethodDeclarations(MethodDeclaration declaration) {

		String name = declaration.getName();
		String type = declaration.getType();
		MethodFiller methodFiller = new MethodFiller();
		return methodFiller.fill(declaration.declaringClass(), name, type, resolver);
	}

    /**
     * Estimated possible declarations for a use, with their statistical scores.
     */
	public static class EstimatedDeclarations {
		public final List<EstimatedDeclaration> declarations;
		public final int minParameterCount;

		public EstimatedDeclarations(@Nonnull List<EstimatedDeclaration> declarations, int minParameterCount) {
			this.declarations = Objects.requireNonNull(declarations);
			this.minParameterCount = minParameterCount;
		}
	}

	public EstimatedDeclarations getEstimatedDeclarations(@Nonnull MethodDeclaration originalDeclaration) {
		Objects.requireNonNull(originalDeclaration);
		if (computed.containsKey(originalDeclaration)) {
			return computed.get(originalDeclaration);
		}

		ArrayList<EstimatedDeclaration> result = new ArrayList<>();
		List<MethodDeclaration> methodDeclarations = getMethodDeclarations(originalDeclaration);

		Map<Integer, ArgumentValuesInfo> info = ArgValueInfoProvider.getInstance().info(originalDeclaration);

		// 100 means no overload matched any recorded count; it is lowered to the smallest argument
		// count that had a matching overload.
		int minCount = 100;
		// With a single candidate no weighting is done: the original declaration gets full
		// probability and its own parameter count.
		if (methodDeclarations.size() == 1) {
			minCount = Math.min(originalDeclaration.parameterCount(), 100);
			result.add(new EstimatedDeclaration(originalDeclaration, 1.0, 1.0, 1.0, info));
		} else {
			MethodUsageFeatures usage = originalDeclaration.usage();
			int[] argsCount = usage.argsCount;
			double sum = 0;
			for (int i : argsCount) {
				sum += i;
			}
			// Slot i holds argTypeStat(i - 1) when some call used i arguments. handleDeclarations
			// reads parameter i at index i + 1, that is argTypeStat(i). The last slot stays null
			// but is never read, because i + 1 stays below argsCount.length.
			ArgTypeStat[] argTypes = new ArgTypeStat[argsCount.length + 1];
			for (int i = 0; i < argsCount.length; i++) {
				if (argsCount[i] > 0) {
					ArgTypeStat argTypeStat = usage.argTypeStat(i - 1);
					argTypes[i] = argTypeStat;
				} else {
					argTypes[i] = new ArgTypeStat();
				}
			}
			for (int argCount = 0; argCount < argsCount.length; argCount++) {
				ArrayList<Double> declarationProbs = new ArrayList<>();
				ArrayList<MethodDeclaration> matchedDecls = new ArrayList<>();
				double sureNess = 1.0;
				// Share of recorded calls with this many arguments; counts {5, 15} give 0.25 and
				// 0.75. With no calls, 0.9 / (argCount + 1) favours short lists: 0.9, 0.45, 0.3.
				double pCountProb = sum == 0 ? 0.9 / (argCount + 1) : argsCount[argCount] / sum;
				// Forcing the divisor to 1 keeps the later divisions by it finite when no calls were
				// recorded.
				double divisor = sum;
				if (sum == 0) {
					divisor = 1;
					sureNess = 0.1;
				}
				int newMinCount = handleDeclarations(methodDeclarations, minCount, argsCount, divisor, argTypes,
						argCount,
						declarationProbs, matchedDecls);
				int num = 0;

				double probSum = 0.0;
				for (Double p : declarationProbs) {
					probSum += p;
				}
				for (Double p : declarationProbs) {
					MethodDeclaration methodDeclaration = matchedDecls.get(num++);
					// Normalizes overload scores within this count and scales them by the count's
					// share. Scores 0.6 and 0.2 with pCountProb 0.5 give about 0.375 and 0.125;
					// the 0.001 keeps this finite when every score is 0.
					double matchedSum = p / (probSum + 0.001) * pCountProb;
					EstimatedDeclaration estimatedDeclaration = new EstimatedDeclaration(methodDeclaration,
							matchedSum, 0.5 * sureNess,
							pCountProb, info);
					result.add(estimatedDeclaration);
				}
				minCount = newMinCount;
			}
			// Order follows EstimatedDeclaration's natural ordering.
			Collections.sort(result);
		}
		result.trimToSize();
		// The cached object and the returned one are distinct but share the same result list.
		computed.put(originalDeclaration, new EstimatedDeclarations(result, minCount));
		return new EstimatedDeclarations(result, minCount);
	}

	/**
	 * Keeps only overloads with exactly argCount parameters. Each is appended to matchedDecls, and
	 * its score to declarationProbs at the same position. The score is the product of
	 * per-parameter acceptance ratios.
	 */
	private int handleDeclarations(List<MethodDeclaration> methodDeclarations, int minCount,
			int[] argsCount, double sum, ArgTypeStat[] argTypes, int argCount,
			List<Double> declarationProbs, List<MethodDeclaration> matchedDecls) {
		int newMinCount = minCount;
		for (MethodDeclaration methodDeclaration : methodDeclarations) {
			ParameterizedType[] tp = ParameterTypeOverrides.getParameterTypes(methodDeclaration);
			if (tp.length != argCount) {
				continue;
			}
			newMinCount = Math.min(newMinCount, argCount);

			matchedDecls.add(methodDeclaration);
			double pProb = 1.0;
			int i = 0;
			for (ParameterizedType parameterType : tp) {
				ArgTypeStat argType = argTypes[i + 1];
				int acceptedCount = 0;
				int notAcceptedCount = 0;
				for (Entry<String, Integer> entry : argType.types.entrySet()) {
					if (isOk(parameterType.type, entry.getKey())) {
						acceptedCount += entry.getValue();
					} else {
						notAcceptedCount += entry.getValue();
					}
				}
				// Acceptance ratio of the observed argument types: String seen 30 times and
				// Integer 10 times for a CharSequence parameter gives 30/40 = 0.75 if only String
				// passes isOk. Without observed types it falls back to the share of calls with i +
				// 1 arguments.
				double parameterProb = argsCount[i + 1] / sum;
				if (acceptedCount > 0 || notAcceptedCount > 0) {
					parameterProb = (acceptedCount) / (0.0 + acceptedCount + notAcceptedCount);
				}
				pProb *= parameterProb;
				i++;
			}
			declarationProbs.add(pProb);
		}
		return newMinCount;
	}

	/**
	 * Types match when they are equal after canonical(), or when the resolver reports actual as a
	 * subtype of expected.
	 */
	private boolean isOk(String expected, String actual) {
		expected = canonical(expected);
		actual = canonical(actual);

		return expected.equals(actual) || resolver.isSubtype(actual, expected);
	}

	private String canonical(String typeName) {
		// Array descriptors are turned into source form through ASM, e.g. "[I" becomes "int[]". An
		// empty name throws StringIndexOutOfBoundsException.
		if (typeName.charAt(0) == '[') {
			Type type = Type.getType(typeName);
			return type.getClassName();
		}
		return typeName;
	}
}
