/*
 * Assembles a TypeUsageFeatures record for one class from the workspace's statistics services,
 * which the constructor fetches once and shares across calls. getUsageFeatures fills the record in
 * a fixed order: base type statistics, the user-defined flag, chain counts, frequent subclass
 * instantiations, and then per-method features. updateMethodStats builds those for each declared
 * method, then for any other called method name not yet recorded. All declared constructors share
 * one statistics entry chosen from the constructor statistics. invoke adapts getUsageFeatures to
 * IMetaPreparationFunc.
 */
package com.huawei.code.data.collection;

import com.huawei.code.complete.bundle.ClassDeclaration;
import com.huawei.code.complete.bundle.IMetaPreparationFunc;
import com.huawei.code.complete.bundle.MethodDeclaration;
import com.huawei.code.complete.bundle.TypeUsageFeatures;
import com.huawei.code.complete.features.MethodUsageFeatures;
import com.huawei.code.data.collection.services.AbstractCallStatistics;
import com.huawei.code.data.collection.services.CallStatisticsV2;
import com.huawei.code.data.collection.services.ChainAccess;
import com.huawei.code.data.collection.services.NewInstanceStatistics;
import com.huawei.code.data.collection.services.TypeStatistics;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nonnull;

/**
 * Builds usage features of a class from the workspace statistics:
 * type statistics, call chains, constructor calls, subclass instantiations and method calls.
 */
public class UsageStatCreator {

	private final Workspace workspace;
	private final NewInstanceStatistics constructorStats;
	private final CallStatisticsV2 callStats;
	private final ChainAccess chainAccess;
	private final Map<String, Map<String, Integer>> subClassMap;


    public UsageStatCreator(@Nonnull Workspace workspace) {
        Objects.requireNonNull(workspace);
		this.workspace = workspace;
		this.constructorStats = workspace.constructorStatistics();
		this.callStats = workspace.callStatistics();
		this.chainAccess = workspace.chains();
		this.subClassMap = constructorStats.getSubClassMap();
	}

	/**
	 * The returned function ignores its workspace argument and uses the workspace given to this
	 * object's constructor.
	 */
	public IMetaPreparationFunc invoke() {
	    return (workspace, x) -> getUsageFeatures(x);
	}

	/**
	 * Transform into TypeUsageFeatures
	 */
	public TypeUsageFeatures getUsageFeatures(@Nonnull ClassDeclaration clazz) {
        Objects.requireNonNull(clazz);

		final Map<String, Integer> subClasses = subClassMap.get(clazz.getName());

		final TypeUsageFeatures features = new TypeUsageFeatures();

		TypeStatistics.TypeStat typeStat = workspace.typeStatistics().resolve(clazz.getName());

		// A class with no recorded type statistics still gets features, initialised from an empty
		// TypeStat named after the class.
		typeStat = Optional.ofNullable(typeStat).orElseGet(() -> new TypeStatistics.TypeStat(clazz.getName()));

		features.init(typeStat);

		final boolean user = clazz.isUserDefined();
		// The same flag is passed down to updateMethodStats, so every method entry of a
		// user-defined class is marked as well.
		if (user) features.updateUser();

		// Chains are looked up by simple name, while the other statistics use the full name; keys
		// starting with "class." are dropped.
		Map<String, Integer> chains = chainAccess.get(clazz.getSimpleName());

		if (chains != null) {
			chains.entrySet().stream()
					.filter(e -> !e.getKey().startsWith("class."))
					.forEach(e -> features.chainInfos.add(new TypeUsageFeatures.ChainRecord(e.getKey(), e.getValue())));
		}

		AbstractCallStatistics.ClassCallStatistics newInstanceStats = constructorStats.resolve(clazz.getName());
		AbstractCallStatistics.MethodStatistics initStats = null;
		if (newInstanceStats != null) {
			for (Map.Entry<String, AbstractCallStatistics.MethodStatistics> entry : newInstanceStats.entrySet()) {
				// Keys may carry a generic suffix; everything from the first '<' is cut, so
				// "Box<T>" compares as "Box" against the simple name.
				final int i = entry.getKey().indexOf('<');
				String substr = entry.getKey();
				if (i != -1)
					substr = substr.substring(0, i);
				if (substr.equals(clazz.getSimpleName())) {
					final AbstractCallStatistics.MethodStatistics candidate = entry.getValue();
					// Keeps the matching entry with the highest call count; on a tie the first one
					// seen stays. This single entry is later given to every declared constructor.
					if (initStats == null || candidate.callCount > initStats.callCount) {
						initStats = candidate;
					}
				}
			}
		}

		if (subClasses != null) {
			final int all = subClasses.values().stream().mapToInt(v -> v).sum();
			subClasses.forEach((key, value) -> {
				// && binds tighter than ||, so a subclass is kept if it has more than 1% of all
				// instantiations and more than 2 of them, or more than 50 whatever its share. With
				// all = 1000, a value of 15 is kept (1500 > 1000), 8 is dropped and 60 is kept.
				if (value * 100 > all && value > 2 || value > 50) { // todo what we should use here?
					features.instantiationInfo.add(new TypeUsageFeatures.NewRecord(key, value));
				}
			});
		}

        AbstractCallStatistics.ClassCallStatistics classCalls = callStats.resolve(clazz.getName());

        // With no recorded calls an empty ClassCallStatistics is used, so the method loop and the
        // remaining-calls pass need no null checks.
        classCalls = Optional.ofNullable(classCalls).orElseGet(AbstractCallStatistics.ClassCallStatistics::new);

        for (MethodDeclaration method : clazz.getMethods()) {

			String name = method.getName();

			// Lookup is by name only, so overloads share one statistics entry and one usages
			// entry.
			AbstractCallStatistics.MethodStatistics methodStatistics = method.isConstructor() ? initStats : classCalls.get(name);

            updateMethodStats(features, name, methodStatistics, user);
        }

        //Rest
		classCalls.entrySet().stream()
				.filter(x -> !features.usages.containsKey(x.getKey()))
				.forEach(x -> updateMethodStats(features, x.getKey(), x.getValue(), user));

		return features;
	}

	/**
	 * Adds a MethodUsageFeatures entry under name. With statistics, it initialises from them and
	 * keeps the argument types that are frequent at their position. Without statistics, only a
	 * user-defined class gets an entry: an empty one marked as user.
	 */
	private static void updateMethodStats(TypeUsageFeatures features, String name, AbstractCallStatistics.MethodStatistics methodStatistics, boolean user) {
	    if (methodStatistics != null) {
			final MethodUsageFeatures methodFeatures = new MethodUsageFeatures();
			methodFeatures.init(methodStatistics);

			if (user) methodFeatures.updateUser();

			Map<Integer, Integer> argCounts = new HashMap<>();

			// Each argTypes key must be "type:index" with an integer after the first ':'. A key
			// without ':' makes substring throw, and a non-integer index makes parseInt throw.
			// This first pass totals the counts per argument index, skipping null and void types.
			for (Map.Entry<String, Integer> entry : methodStatistics.argTypes.entrySet()) {
				final int i = entry.getKey().indexOf(':');
				String tpName = entry.getKey().substring(0, i);
				if (tpName.equals("null") || tpName.equals("void")) continue;
				int argIndex = Integer.parseInt(entry.getKey().substring(i + 1));
				int count = entry.getValue();
				argCounts.put(argIndex, argCounts.getOrDefault(argIndex, 0) + count);
			}

			final TypeUsageFeatures.ArgumentsInfo argsInfo = new TypeUsageFeatures.ArgumentsInfo();
			methodFeatures.argTypesInformation = argsInfo;

			for (Map.Entry<String, Integer> entry : methodStatistics.argTypes.entrySet()) {
				final int i = entry.getKey().indexOf(':');
				String tpName = entry.getKey().substring(0, i);
				if (tpName.equals("null") || tpName.equals("void")) continue;
				int argIndex = Integer.parseInt(entry.getKey().substring(i + 1));
				int count = entry.getValue();

				// A type is kept if it has more than 1/30 of its index's total. With a total of
				// 300, a count of 11 passes (330 > 300) and 10 does not.
				if (count * 30 > argCounts.get(argIndex) && count > 0) {
					argsInfo.add(new TypeUsageFeatures.ArgRecord(argIndex, tpName, count));
				}

			}
			// put replaces any earlier entry with the same name.
			features.usages.put(name, methodFeatures);
        } else {
	        //maybe not used in project but still usefull to keep this info
            if (user) {
                final MethodUsageFeatures methodFeatures = new MethodUsageFeatures();
                methodFeatures.updateUser();
                features.usages.put(name, methodFeatures);
            }
        }
	}
}
