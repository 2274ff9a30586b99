/*
 * Suggests public static constants from types whose names start with the typed prefix. It runs
 * only when the prefix begins with an upper-case letter and completion is at level 0, outside
 * parameters. Matching types are ranked by total usage and the top seven are kept. Each qualifying
 * field becomes a ConstantAccess scored 100 plus a count from a bundled resource. A constant is
 * added only when its field type fits the target or one of the context's result types.
 */
package com.huawei.code.complete.context;

import com.huawei.code.complete.bundle.FieldDeclaration;
import com.huawei.code.complete.bundle.IClassDeclaration;
import com.huawei.code.complete.context.collectors.AccessOptionsCollector;
import com.huawei.code.complete.context.collectors.IAccessContributor;
import com.huawei.code.complete.context.options.ConstantAccess;
import com.huawei.code.complete.util.ObjectUtil;
import com.huawei.code.words.Utils;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

public class ConstantsContributor implements IAccessContributor {

	/**
	 * Counts are keyed by simple class name, a dot and the field name. A null load result becomes
	 * an empty map, so every lookup then falls back to zero.
	 */
	private static final Map<String, Integer> COUNTS = MapUtils.emptyIfNull((Map<String, Integer>) ObjectUtil.loadFromStreamQuietly(
			ConstantsContributor.class.getResourceAsStream("/constants.dat")
	));

	@Override
	public void contribute(@Nonnull AccessOptionsCollector collector) {
		Objects.requireNonNull(collector);
		Set<String> strings = collector.targetWithSubTypes();
		String[] resultTypes = collector.getContext().getResultTypes();
		Set<String> uniqueType =
				new LinkedHashSet<>(Arrays.asList(resultTypes));

		if(collector.inParameters() || collector.level() != 0) {
			return;
		}


		String prefix = collector.getContext().prefix();
		if(StringUtils.isEmpty(prefix) || !Character.isUpperCase(prefix.charAt(0))) {
			return;
		}

		List<IClassDeclaration> allTypesStartingWith = collector.findAllTypesStartingWith(prefix);
		// Sorts by usage total in descending order, so the most used types come first before the
		// cut below.
		allTypesStartingWith.sort((d1, d2) -> Integer.compare(d2.usage().totalCount, d1.usage().totalCount));
		allTypesStartingWith = allTypesStartingWith.subList(0, Math.min(allTypesStartingWith.size(), 7));


		for (IClassDeclaration declaration : allTypesStartingWith) {
			FieldDeclaration[] fields = declaration.getFields();
			for (FieldDeclaration field : fields) {
				if(field.isStatic() && field.isPublic()) {
					// && binds tighter than ||. A name accepted by Utils.isAllUpperCaseLetters
					// always qualifies, while any public static field qualifies on types that are
					// neither user-defined nor third-party.
					if (Utils.isAllUpperCaseLetters(field.getName()) || !declaration.isUserDefined() && !declaration.isThirdPartyDefined()) {
						// A field whose key has a stored count of 5 scores 105; a field with no
						// entry scores 100.
						ConstantAccess constantAccess = new ConstantAccess(
								declaration,
								field.getName(),
								100 + COUNTS.getOrDefault(declaration.getSimpleName() + "." + field.getName(), 0)
						);
						// It is a direct hit when the field type is among the target and its
						// subtypes, or when the target is Object. Otherwise the first result type
						// that the field type is a subtype of adds the constant, and break keeps
						// it from being added twice.
						if(strings.contains(field.getType()) || collector.getTarget().isJavaLangObject()) {
							collector.add(constantAccess);
						} else {
							for (String s : uniqueType) {
								if(collector.isSubtype(field.getType(), s) ) {
									collector.add(constantAccess);
									break;
								}
							}
						}
					}
				}
			}
		}

	}
}
