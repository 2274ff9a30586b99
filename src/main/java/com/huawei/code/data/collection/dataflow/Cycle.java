/*
 * Wraps a list as a cyclic sequence: two cycles are equal when one list is a rotation of the
 * other. hashCode sums the element hashes, so it ignores order and agrees with that equality.
 */
package com.huawei.code.data.collection.dataflow;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

public class Cycle<T> implements Serializable {
	private static final long serialVersionUID = -3957084435242692809L;
	private final List<T> list;

 	Cycle(List<T> list) {
		this.list = list;
	}


	@Override
	public boolean equals(@Nullable Object obj) {
		if(this == obj) {
			return true;
        }

        if(obj == null || getClass() != obj.getClass()) {
			return false;
        }


        Cycle<?> cycle = (Cycle<?>) obj;

        LinkedList<T> copyList = new LinkedList<>(this.list);
        // Rotates a copy right by one per step and compares each of the size rotations; [a, b, c]
        // becomes [c, a, b], then [b, c, a].
        for (int i = 0; i < copyList.size(); i++) {
            if (copyList.equals(cycle.list)) return true;
            T lastNode = copyList.removeLast();
            copyList.addFirst(lastNode);
        }

        return false;
	}

	@Override
	public int hashCode() {
		int res = 0;
		for (T el : list) res += el == null ? 0 : el.hashCode();
		return res;
	}

	@Override
	public String toString() {
		return list.stream().map(Object::toString).collect(Collectors.joining("\n"));
	}
}
