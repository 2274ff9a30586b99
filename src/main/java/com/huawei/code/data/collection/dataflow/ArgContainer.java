/*
 * Carries an optional DataNode callback together with a nullable left-side flag. The no-argument
 * constructor gives an empty callback and leaves the flag null.
 */
package com.huawei.code.data.collection.dataflow;

import java.util.Optional;
import java.util.function.Consumer;

import javax.annotation.Nullable;

public class ArgContainer {
	private final Optional<Consumer<DataNode>> dataNodeFunc;
	private Boolean isLeft;

	/**
	 * Stores the arguments as given, so dataNodeFunc itself may be null here.
	 */
	public ArgContainer(@Nullable Optional<Consumer<DataNode>> dataNodeFunc, @Nullable Boolean isLeft) {
		this.dataNodeFunc = dataNodeFunc;
		this.isLeft = isLeft;
	}

	public ArgContainer() {
		this.dataNodeFunc = Optional.empty();
	}

	public Optional<Consumer<DataNode>> getDataNodeFunc() {
		return dataNodeFunc;
	}

	public Boolean isLeft() {
		return isLeft;
	}
}
