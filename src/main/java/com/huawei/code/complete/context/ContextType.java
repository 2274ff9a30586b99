/*
 * Completion position flags, each stored as one bit of a short chosen by its ordinal, with helpers
 * to test, set and convert between a flag word and enum values.
 */
package com.huawei.code.complete.context;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public enum ContextType {
	IS_IN_NESTED_CALL,
	IS_IN_BOOLEAN_CONDITION,
	IS_FIRST_INVOCATION,
	IS_IN_FINALLY,
	IS_IN_RETURN,
	IS_IN_CONSTRUCTOR,
	IS_AS_RIGHT_SIDE_OF_ASSIGN,
	IS_IN_EXTEND,
	IS_IN_IMPLEMENTS,
	IS_IN_THROWS,
	IS_IN_THROW,
	IS_IN_PARAMETERS,
	IS_IN_NEW
	;

	/**
	 * Can hold up to 16 values
	 */
	public short getFlag(){
		// IS_IN_NEW has ordinal 12, so its flag is 1<<12 = 4096; IS_IN_NESTED_CALL has ordinal 0
		// and gets 1.
		return (short)(1<<this.ordinal());
	}

	boolean isSet(short flags) {
		return (flags & getFlag()) != 0;
	}

	short setIn(short flags) {
		return (short)(flags | getFlag());
	}

	/**
	 * Values are returned in declaration order, whatever order the bits were set in.
	 */
	static List<ContextType> obtainAllSet(short flags) {
		List<ContextType> list = new ArrayList<>();
		for (ContextType contextType : ContextType.values()) {
			if(contextType.isSet(flags)) {
				list.add(contextType);
			}
		}
		return list;
	}

	static short getFlags(EnumSet<ContextType> contextTypes){
		short result = 0;
		for (ContextType contextType : contextTypes) {
			result = contextType.setIn(result);
		}
		return result;
	}
}
