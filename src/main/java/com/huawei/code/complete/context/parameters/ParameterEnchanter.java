/*
 * Builds rated argument suggestions for a method or constructor call being completed.
 * calculateParameters takes the overloads ranked by OverloadsCalculator and builds candidate
 * options per parameter (buildParameterOptions, rateOptions, addConstantsAndLiterals). It combines
 * these into argument lists and rescores each list as a whole through rateArgsAsAWhole and the
 * handle* helpers. Each final rating is the list rating times the overload's probability. An
 * option without arguments is added when nothing scores above a floor, and no arguments are built
 * once level reaches MAX_PARAMETER_RECURSION_LEVEL.
 */
package com.huawei.code.complete.context.parameters;

import com.huawei.code.complete.bundle.ArgumentValuesInfo;
import com.huawei.code.complete.bundle.BeanConstraints;
import com.huawei.code.complete.bundle.IClassDeclaration;
import com.huawei.code.complete.bundle.MethodDeclaration;
import com.huawei.code.complete.bundle.TypeUsageFeatures;
import com.huawei.code.complete.context.IAccessOption;
import com.huawei.code.complete.context.IScope;
import com.huawei.code.complete.context.InstanceAccessCollector;
import com.huawei.code.complete.context.collectors.Types;
import com.huawei.code.complete.context.options.MethodAccess;
import com.huawei.code.complete.context.options.NewAccess;
import com.huawei.code.complete.context.options.RefAccess;
import com.huawei.code.complete.features.MethodUsageFeatures;
import com.huawei.code.complete.suggestions.impl.RatedOption;
import com.huawei.code.words.BasicWordExtractor;
import com.huawei.code.words.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public class ParameterEnchanter extends AbstractParameterEnchanter {
	/**
	 * Multiplied by 4 in handleMethodAccess, so only argument methods called more than 2000 times
	 * can be boosted.
	 */
	static final int MIN_USE_TRESHOLD = 500;

	/**
	 * The empty option is rated probability / 11 unless shouldPassEmpty holds.
	 */
	private static final int EMPTY_SCALE_FACTOR = 11;
	public static final int MIN_CONSTANT_COUNT = 100;
	private static final int MAX_RESULT_SIZE_TO_ADD_LITERALS_IN_CASE_ONLY_CONSTANTS_AVAILABLE = 5;


	public ParameterEnchanter(@Nonnull InstanceAccessCollector collector) {
		super(collector);
	}

	/**
	 * Ranker for per-parameter candidates; rateOptions reads it once per call.
	 */
	protected IParameterRanker ranker = new ParameterRanker();

	/**
	 * Parameter types that accept almost anything. When count exceeds 1, an overload with such a
	 * parameter keeps only its first unblocked argument list.
	 */
	private static final Set<String> BROAD_TYPE = new HashSet<>();
	static {
		BROAD_TYPE.add(Object.class.getName());
		BROAD_TYPE.add(Comparable.class.getName());
		BROAD_TYPE.add(Serializable.class.getName());
	}

	@Override
	protected List<RatedOption> calculateParameters(MethodAccess use, double probability, int count) {
		MethodDeclaration mainDeclaration = use.declaration();
		OverloadsCalculator.EstimatedDeclarations possible = overloadsCalculator.getEstimatedDeclarations(mainDeclaration);
		MethodUsageFeatures usage = mainDeclaration.usage();

		ArrayList<RatedOption> opts = new ArrayList<>();
		double maxRating = 0;

		if (level < MAX_PARAMETER_RECURSION_LEVEL) {
			String dName = mainDeclaration.getName();
			// For constructors, name matching of arguments uses the declaring class's simple name.
			if (use instanceof NewAccess) {
				dName = mainDeclaration.declaringClass().getSimpleName();
			}

			for (EstimatedDeclaration estimatedDeclaration : possible.declarations) {
				// The 0.01 floor keeps unlikely overloads in play; probability 0.8 with
				// conditional 0.002 gives 0.008.
				double declarationProbability = probability * Math.max(estimatedDeclaration.conditionalProbability, 0.01);
				MethodDeclaration declaration = estimatedDeclaration.declaration;

				ParameterizedType[] pTypes = ParameterTypeOverrides.getParameterTypes(collector, use, declaration, context());
				// Parameterless overloads are offered as they are, with no argument rating.
				if (pTypes.length == 0) {
					MethodAccess clone = estimatedDeclaration.adapt(use);
					opts.add(new RatedOption(clone, declarationProbability));
					continue;
				}

				int broadTypeCount = getBroadTypeCount(count, pTypes);

				List<Args> possibleArgLists = buildArgs(use, usage, estimatedDeclaration, pTypes);
				// A null from fromList skips this overload.
				if (possibleArgLists == null) {
					continue;
				}
				boolean hasRefs = false;
				// hasRefs tells whether any list consists only of references; handleMethodAccess
				// uses it to decide whether method-call arguments may be boosted at top level.
				for (Args argsList : possibleArgLists) {
					hasRefs |= argsList.isRefOnly();
				}
				for (Args argsList : possibleArgLists) {
					if (shouldBlock(use, argsList)) {
						continue;
					}
					// maxRating uses the list's own rating before rateArgsAsAWhole, and serves
					// only the empty-option check.
					double argsRating = argsList.rating / estimatedDeclaration.downscaleFactor();
					maxRating = Math.max(maxRating, declarationProbability * argsRating);
					argsRating = rateArgsAsAWhole(mainDeclaration, dName, declarationProbability, argsList, possible,
							hasRefs);

					// A confident overload filled purely with references, at collector depth 0 and
					// outside constructors, drops the conditional factor. declarationProbability
					// is not reset, so later lists of this overload keep the raised value.
					if (estimatedDeclaration.conditionalProbability > 0.4 && argsRating > 0.7
							&& argsList.isRefOnly()
							&& collector.depth == 0 && !(use instanceof NewAccess)) {
						declarationProbability = probability;
					}
					// Equality with 0.01 holds when probability times the clamped conditional is
					// 0.01, e.g. probability 1.0 with a conditional of at most 0.01. A strong
					// single-argument list then uses the argument-count probability instead.
					if (Math.abs(declarationProbability - 0.01) < 0.0000001 && argsRating > 1.2
							&& pTypes.length == 1
						   ) {
						declarationProbability = estimatedDeclaration.argLenProbability;
					}

					RatedOption ratedOption = new RatedOption(estimatedDeclaration.adapt(use, argsList.opts),
							argsRating * declarationProbability);

	                // The incoming probability is kept alongside the final rating.
	                ratedOption.setOriginalRating(probability);
					opts.add(ratedOption);

					if (broadTypeCount > 0) {
						break;
					}
				}
			}
		}
		addEmptyOptionIfNeeded(use, probability, mainDeclaration, opts, maxRating);

		return opts;
	}

	private static int getBroadTypeCount(int count, ParameterizedType[] pTypes) {
		int broadCount = 0;
		// Broad parameters are counted only when count exceeds 1; otherwise the result is 0 and no
		// list is cut.
		if (count > 1) {
			for (ParameterizedType p : pTypes) {
				if (BROAD_TYPE.contains(p.type)) {
					broadCount++;
				}
			}
		}
		return broadCount;
	}

	private static void addEmptyOptionIfNeeded(MethodAccess use, double probability, MethodDeclaration mainDeclaration,
			List<RatedOption> opts, double maxRating) {
		// Probability 0.55 gives 0.05, or 0.495 when shouldPassEmpty holds. The empty option is
		// added if nothing was produced, or if the best pre-adjustment rating is below it.
		double emptyRating = probability / EMPTY_SCALE_FACTOR;
		if (ScoringUtils.shouldPassEmpty(mainDeclaration)) {
			emptyRating = probability * 0.9;
		}
		if (opts.isEmpty() || maxRating < emptyRating) {
			RatedOption emptyOption = new RatedOption(use, emptyRating);
			emptyOption.setOriginalRating(probability);
			opts.add(emptyOption);
		}
	}

	private List<Args> buildArgs(MethodAccess use, MethodUsageFeatures usage,
			EstimatedDeclaration estimatedDeclaration,
			ParameterizedType[] pTypes) {
		List<List<RatedOption>> paramsOpts = buildParameterOptions(estimatedDeclaration, pTypes, use, usage);

		// fromList combines per-parameter options into lists. If any list has the wrong length,
		// only full-length lists are returned; otherwise the lists are returned unchanged.
		List<Args> args = fromList(paramsOpts);
		if (args != null) {
			for (Args a : args) {
				if (a.opts.size() != pTypes.length) {
					return args.stream().filter(x -> x.opts.size() == pTypes.length).collect(Collectors.toList());
				}
			}
		}
		return args;
	}



	private List<List<RatedOption>> buildParameterOptions(EstimatedDeclaration estimated, ParameterizedType[] pTypes,
			MethodAccess use, MethodUsageFeatures features) {
		int num = 0;
		ArrayList<List<RatedOption>> paramsOpts = new ArrayList<>();
		BeanConstraints instance = BeanConstraints.getInstance();
		for (ParameterizedType type : pTypes) {
			// The bean options depend only on the called declaration, so when present every
			// parameter gets the same list, rated 1.1, 1.11, 1.12 and so on in order.
			List<IAccessOption> options = instance.options(collector, use.declaration());
			List<RatedOption> ratedOptions;
			if (options != null) {
				ratedOptions = new ArrayList<>();
				int optionIndex = 0;
				for (IAccessOption o : options) {
					ratedOptions.add(new RatedOption(o, 1.1 + optionIndex*0.01));
					optionIndex++;
				}
			} else {
				String[] parameterNames = estimated.declaration.getParameterNames();
				// num advances only in this branch; it indexes argInfos, the parameter names and
				// argTypeStat for the current parameter.
				ArgumentValuesInfo argumentValuesInfo = estimated.argInfos != null ? estimated.argInfos.get(num) : null;

				// Only this parameter's declared name serves as a name hint.
				List<String> oftenNames = ArrayUtils.isNotEmpty(parameterNames) ? Collections.singletonList(parameterNames[num]) : Collections.emptyList();
				ratedOptions = getParamOptions(type.type, use.declaration().declaringClass().isUserDefined());
				MethodUsageFeatures.ArgTypeStat argTypeStat = features.argTypeStat(num);
				ratedOptions = rateOptions(ratedOptions, type, argumentValuesInfo,
						use, oftenNames, argTypeStat, num);
				num++;

			}
			paramsOpts.add(ratedOptions);
		}
		return paramsOpts;
	}


	@Override
	protected IScope scope() {
		return super.scope();
	}

	private double rateArgsAsAWhole(MethodDeclaration mainDeclaration, String dName, double newRating, Args args, OverloadsCalculator.EstimatedDeclarations possible, boolean hasRefs) {
		double pr = args.rating;


		IScope scope = context().scope();
		for (IAccessOption o : args.opts) {
			pr = adjustPr(mainDeclaration, dName, newRating, pr, scope, o, hasRefs);
		}
		int size = args.opts.size();
		// At the top level, lists longer than minParameterCount are divided by their squared size;
		// three arguments where one would fit give a factor of 1/9.
		if (size > possible.minParameterCount  && level == 0) {
			pr /= size * size;
		}

		return pr;
	}

	private double adjustPr(MethodDeclaration mainDeclaration, String dName, double newRating,
			double pr, IScope scope, IAccessOption o, boolean hasRefs) {
		IClassDeclaration declaringClass = mainDeclaration.declaringClass();
		String mainDeclarationName = mainDeclaration.getName();
		// The helpers run once per argument, so their penalties compound across arguments.
		if (mainDeclaration.isStatic() && mainDeclaration.isLocal()) {
			pr = handleStaticLocal(mainDeclaration,pr, o, declaringClass);
		}

		if (o instanceof RefAccess) {
			pr = handleRefAccess(dName, newRating, pr, scope, o);
		}
		if (o instanceof MethodAccess) {
			pr = handleMethodAccess( pr, (MethodAccess) o, hasRefs, declaringClass, mainDeclarationName);
		}
		return pr;
	}

	/**
	 * A simple-typed argument to a call with a non-simple return type is halved. So is any
	 * argument when the declaring class's name ends in Impl or contains test, mock, dumb or impl,
	 * ignoring case.
	 */
	private double handleStaticLocal(MethodDeclaration mainDeclaration,double pr, IAccessOption o,
			IClassDeclaration declaringClass) {
		 if (!Types.isSimple(mainDeclaration.getType()) && Types.isSimple(o.resultType())) {
	            pr /= 2;
	     }

		String name = declaringClass.getName();
		String lowerName = StringUtils.lowerCase(name);
		if (name.endsWith("Impl")
				|| lowerName.contains("test")
				|| lowerName.contains("mock")
				|| lowerName.contains("dumb")
				|| lowerName.contains("impl")) {
			pr /= 2;
		}
		return pr;
	}

	private double handleMethodAccess(double pr, MethodAccess option, boolean hasRefs,
			IClassDeclaration classDeclaration, String mainDeclarationName) {
		MethodDeclaration methodDeclaration = option.declaration();
		// Argument methods with more than 2000 calls and a scaleCoef above 1 get ×2.2, but at top
		// level only when no list is references-only.
		if (methodDeclaration.usage().callCount > MIN_USE_TRESHOLD*4 && option.scaleCoef(collector.context()) > 1
				&& (level > 0 || !hasRefs)) {
			pr *= 2.2;
		}


		// Nested calls to a method of the same name, as in foo(foo()), are divided by 10, and
		// methods of the same class by 5; both can apply.
		if (methodDeclaration.getName().equals(mainDeclarationName)) {
			pr /= 10;
		}
		if (methodDeclaration.declaringClass().equals(classDeclaration)) {
			pr /= 5.0;
		}
		return pr;
	}

	private double handleRefAccess(String dName, double newRating, double pr, IScope scope, IAccessOption o) {
		String optionText = o.toString();
		double nullRatio = scope.isNull(optionText);
		// A null ratio of 0.5 divides the rating by 50; ratios up to 0.1 are ignored.
		if (nullRatio > 0.1) {
			pr /= nullRatio * 100.0;
		}


		// Word similarity with the called name and the expected result type multiplies the rating
		// by 1 + match. The boost is skipped once newRating * pr reaches 1.
		double match = BasicWordExtractor.match(optionText, dName, context().getResultType());
		if (match > 0.1) {
			if ((newRating * pr) < 1.0) {
				pr *= 1 + match;
			}
		} else {
			// Otherwise, a reference whose name prefixes the called name, such as index for
			// indexOf, is doubled under the same cap.
			if (StringUtils.startsWithIgnoreCase(dName, optionText)
					&& !dName.equals(optionText)
					&& (newRating * pr) < 1.0) {
				pr *= 2;
			}
		}
		// All-upper-case names are halved, and fields are divided by 1.2, so other reference kinds
		// rank ahead of equally rated fields.
		if (Utils.isAllUpperCaseLetters(optionText)) {
			pr /= 2;
		}
		IScope.ReferenceKind referenceKind = scope.getReferenceKind(optionText);
		if (referenceKind == IScope.ReferenceKind.FIELD) {
			pr /= 1.2;
		}

		return pr;
	}

	private List<RatedOption> rateOptions(List<RatedOption> ratedOptions,
			ParameterizedType ptype, ArgumentValuesInfo argumentValuesInfo, MethodAccess use, List<String> oftenNames, MethodUsageFeatures.ArgTypeStat argTypeStat, int num) {
		String name = use.declaration().getName();

		Set<RefAccess> references = ScoringUtils.extractReferences(ratedOptions);


		ParameterSelectionFeatures features = new ParameterSelectionFeatures(
				new ParameterSelectionFeatures.Parameters()
						.setParameterizedType(ptype)
						.setInvocationContext(collector.context())
						.setMethodAccess(use)
						.setArgumentValuesInfo(argumentValuesInfo)
						.setReferencesCount(CollectionUtils.size(references))
						.setOftenNames(oftenNames)
						.setArgTypeStat(argTypeStat)
						.setName(name)
						.setLevel(level)
						.setpNum(num)
						.setRoleAccess(collector.roleAccess())
		);

		ArrayList<RatedOption> result = new ArrayList<>();

		// Constants and literals are added first and bypass shouldBan and the ranker. Constants
		// keep 0.2, and literals keep the ratings LiteralUtils gives them.
		addConstantsAndLiterals(ptype.type, argumentValuesInfo, result, ratedOptions);

		IParameterRanker ranker = this.ranker;

		for (RatedOption ratedOption : ratedOptions) {
			IAccessOption option = ratedOption.getOption();
			if (features.shouldBan(option, collector)) {
				continue;
			}
			double rating = ranker.calculateRating(features, ratedOption);
			result.add(ratedOption.with(rating));
		}
		// Sorted by RatedOption's natural order.
		Collections.sort(result);
		return result;
	}

	private void addConstantsAndLiterals(String ptype, ArgumentValuesInfo argumentValuesInfo, List<RatedOption> result,
			List<RatedOption> ratedOptions) {
		// Without value statistics, no constants or literals are added.
		if (argumentValuesInfo == null) {
			return;
		}
		boolean constantAdded = false;

		TypeUsageFeatures.ArgumentsInfo argRecords = argumentValuesInfo.argRecords;
		for (TypeUsageFeatures.ArgRecord record : argRecords) {
			IAccessOption option = LiteralUtils.createConstant(collector, record);
			if (option != null) {
				constantAdded = true;
				// Each record that LiteralUtils can turn into a constant adds it at 0.2.
				result.add(new RatedOption(option, 0.2d));
			}
		}

		if (!constantAdded) {
			// Literals are added when they make up more than half of the recorded values; 60 of
			// 100 gives 120 > 100.
			if ((argumentValuesInfo.literalCount * 2) > argumentValuesInfo.totalCount) {
				List<RatedOption> option = LiteralUtils.createLiteral(argumentValuesInfo, ptype);

				result.addAll(option);
			} else if (argumentValuesInfo.literalCount > (argumentValuesInfo.constantCount * 4)
					&& argumentValuesInfo.constantCount > MIN_CONSTANT_COUNT) {
				// Otherwise, literals are added when they outnumber constants by more than 4×,
				// constants exceed 100, and 1 to 4 candidates are all constant references.
				int size = ratedOptions.size();
				if (size > 0 && size < MAX_RESULT_SIZE_TO_ADD_LITERALS_IN_CASE_ONLY_CONSTANTS_AVAILABLE) {
					boolean isOk = weHaveOnlyConstants(ratedOptions);
					if (isOk) {
						List<RatedOption> option = LiteralUtils.createLiteral(argumentValuesInfo, ptype);
						result.addAll(option);
					}
				}
			}
		}
	}

	/**
	 * Only RefAccess options are counted, so method calls and other options don't prevent true. At
	 * least one reference is needed, and every reference must be a constant.
	 */
	private boolean weHaveOnlyConstants(List<RatedOption> ratedOptions) {
		int constCount = 0;
		int refCount = 0;
		for (RatedOption ratedOption : ratedOptions) {
			if (ratedOption.getOption() instanceof RefAccess) {
				refCount++;
				if (ratedOption.isConstant()) {
					constCount++;
				}
			}
		}
		return constCount == refCount && refCount > 0;
	}
}
