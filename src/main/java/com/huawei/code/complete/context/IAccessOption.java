/*
 * Contract for a completion option that reaches a value, possibly through base options. It exposes
 * its base, parent and root, flattens itself via toPlain, and reports types and complexity. It
 * also turns into a suggestion for a given rating.
 */
package com.huawei.code.complete.context;

import com.huawei.code.complete.suggestions.ISuggestion;
import com.huawei.code.complete.suggestions.impl.RatedOption;
import com.huawei.code.data.collection.dataflow.ArgContainer;
import com.huawei.code.data.collection.dataflow.FlowVisitorWithOptions;

import java.util.Collection;
import java.util.List;

public interface IAccessOption {

	List<IAccessOption> toPlain();

	IAccessOption base();

	/**
	 * parent returns null and deepness returns 1 unless an implementation overrides them.
	 */
	default IAccessOption parent() { return null;}

	ISuggestion toSuggestion(RatedOption weight);

	AccessOptionKind kind();

	int complexity();

	Collection<IAccessOption> simplifyBase();

	String baseType();

	String resultType();

	double scaleCoef(ExecutableInvocationContext context);

	boolean contains(IAccessOption option);
	IAccessOption root();
	boolean isCompleted();

	default int deepness() {
		return 1;
	}

	/**
	 * This default visits nothing, so only implementations that override it take part in flow
	 * visiting.
	 */
	default void accept(FlowVisitorWithOptions flowVisitorAdapter, ArgContainer argContainer) {
	}
}
