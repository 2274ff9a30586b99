/*
 * Searches the data-flow graph of DataNode producers and consumers for cycles through a method
 * node. findMinCycle enumerates producer paths backwards from a node, then runs goTimesDfs forward
 * along consumers from the end of each path to collect the shortest closing paths. Each such path
 * is filed under a Cycle key made from mapped node labels plus per-kind version numbers. findCycle
 * instead runs a plain depth-first search that counts every back edge found after passing the
 * method's scope. Both write into caller-supplied maps.
 */
package com.huawei.code.data.collection.dataflow;

import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class CycleAnalyser {

	/**
	 * Builds a label from the node's runtime class, adding " static" and the first word for method
	 * nodes.
	 */
	public static String getType(@Nonnull DataNode type) {
        Objects.requireNonNull(type);

		String res = type.getClass().toString();
		if (type instanceof MethodNode) {
			if (((MethodNode) type).isStatic()) res += " static";
			Optional<String> firstWord = ((MethodNode) type).findFirstWord();
			if (firstWord.isPresent()) res += " " + firstWord.get();
        }
        return res;
	}

	//todo get all producers(просто сохранить промежуточные состояния и вернуть); find min, store to map


	/**
	 * Find minimal cycles of method, starting from every producer sequence of cur
	 */
	// todo find 'long' cycles, e.g without other scopes, find shortest
	public static void findMinCycle(@Nullable Function<DataNode, String> mapper,
									@Nullable Map<Cycle<String>, List<List<DataNode>>> cycles,
									@Nonnull DataNode cur, @Nonnull DataNode method,
									@Nonnull Deque<DataNode> currentSeq,
									@Nonnull Set<DataNode> used) {

        Objects.requireNonNull(cur);
        Objects.requireNonNull(method);
        Objects.requireNonNull(used);
        Objects.requireNonNull(currentSeq);

        // The incoming sequence itself counts as a starting path once it has at least two nodes.
        List<Deque<DataNode>> resProds = new ArrayList<>();
        if (currentSeq.size() > 1) {
            resProds.add(new LinkedList<>(currentSeq));
        }

        getProducers(cur, currentSeq, used, resProds);

        // The last node of each path becomes the start of the forward search, and the rest of the
        // path becomes its prefix.
        for (Deque<DataNode> prodSeq : resProds) {
		    DataNode last = prodSeq.removeLast();
            goMinCycle(mapper, cycles, last, method, prodSeq);
        }
    }

	/**
	 * Walks direct producers depth-first and records a copy of the path at every step, so every
	 * prefix is a candidate. used is never cleared, so each node is visited once across all
	 * branches, and the caller's set comes back filled.
	 */
	private static void getProducers(DataNode cur, Deque<DataNode> currentSeq, Set<DataNode> used, List<Deque<DataNode>> resProds) {
        used.add(cur);
        if (!cur.getDirectProducers().isEmpty()) {
            for (DataNode dn : cur.getDirectProducers()) {
                if (dn == null) continue;

                if (!used.contains(dn)) {
                    currentSeq.add(dn);
                    LinkedList<DataNode> copy = new LinkedList<>(currentSeq);
                    resProds.add(copy);
                    getProducers(dn, currentSeq, used, resProds);
                    currentSeq.removeLast();
                }
            }
        }
    }

    /**
	 * todo нельзя x -> x
	 * todo не годятся тривиальные конструкции x.add(a) -> ? -> a, так как от них мало толку, но они бьют в производительность
	 * todo вместо s.r.a.doSmth.b -> N -> b сделать s.N/_res0 -> b (если нет других записей)
	 * todo сделать мапу, хранить сет записей
	 * todo тип s.r.x vs s.x
	 * @param currentSeq - currently built sequence
	 */
	private static void goMinCycle(Function<DataNode, String> mapper,
								   Map<Cycle<String>, List<List<DataNode>>> cycles,
								   DataNode cur, DataNode method,
								   Deque<DataNode> currentSeq) {

		// Nodes of the prefix and the method's scope start out as used, so reaching any of them
		// closes a path.
		HashSet<DataNode> used = new HashSet<>(currentSeq);
		used.add(method.getScope());

		Object[] res = goTimesDfs(cur,method, used, currentSeq);

		if (res[1] != null) { //检查所有最短环
			for (List<DataNode> current : (LinkedList<List<DataNode>>) res[1]) {
			    HashMap<String, Integer> methodVers = new HashMap<>();
			    HashMap<String, Integer> varVers = new HashMap<>();
			    HashMap<String, Integer> fieldVers = new HashMap<>();
			    HashMap<String, Integer> constructorVers = new HashMap<>();

				List<String> classResult = new LinkedList<>();
				// The version maps are created fresh for each path, so numbering restarts for each
				// cycle.
				for (DataNode node : current) {
					String version = extractVersions(methodVers, varVers, fieldVers, constructorVers, node);
					classResult.add(mapper.apply(node) + " " + version);
				}

				// Rotations of the same label sequence map to one key, so their node paths are
				// grouped in one list.
				Cycle<String> key = new Cycle<>(new LinkedList<>(classResult));
				if (!cycles.containsKey(key)) {
					cycles.put(key, new LinkedList<>());
				}

				cycles.get(key).add(current);
			}


		}

	}

	/**
	 * Gives each node a string of numbers along its scope chain, numbering simple names per kind
	 * in order of first appearance; a node's own name is numbered before its scope is visited. A
	 * variable x whose scope is a method m with no scope yields ":0:0", and a later variable y in
	 * m yields ":0:1". Any other DataNode kind throws.
	 */
	private static String extractVersions(Map<String, Integer> methodVers,
										  Map<String, Integer> varVers,
										  Map<String, Integer> fieldVers,
										  Map<String, Integer> constructorVers,
										  DataNode node) {

        if (node == null) return "";

		if (node instanceof MethodNode) {
			methodVers.putIfAbsent(node.getSimpleName(), methodVers.size());
			return extractVersions(methodVers, varVers, fieldVers, constructorVers, node.getScope()) + ":" + methodVers.get(node.getSimpleName());
		} else if (node instanceof VarNode) {
			varVers.putIfAbsent(node.getSimpleName(), varVers.size());
			return extractVersions(methodVers, varVers, fieldVers, constructorVers, node.getScope()) + ":" + varVers.get(node.getSimpleName());
		} else if (node instanceof FieldNode) {
			fieldVers.putIfAbsent(node.getSimpleName(), fieldVers.size());
			return extractVersions(methodVers, varVers, fieldVers, constructorVers, node.getScope()) + ":" + fieldVers.get(node.getSimpleName());
		} else if (node instanceof ConstructorNode) {
			constructorVers.putIfAbsent(node.getSimpleName(), constructorVers.size());
			return extractVersions(methodVers, varVers, fieldVers, constructorVers, node.getScope()) + ":" + constructorVers.get(node.getSimpleName());
		} else {
			throw new IllegalArgumentException("Shouldn't happen");
		}
	}

	/**
	 * Find all cycles reachable from producer by depth-first search and count them
	 * todo different class parts
	 */
	static <T>void findCycle(Function<DataNode, T> mapper, Map<Cycle<T>, Integer> cycles, DataNode producer, DataNode method) {
		// Depths start at 0 for the producer; goDfs marks finished nodes with -1, so a
		// non-negative depth means the node is on the current path.
		Map<DataNode, Integer> times = new HashMap<>();
		times.put(producer, 0);
		goDfs(producer, method, false, times, mapper, cycles, new LinkedList<>());
	}

	/*
	todo? try to exclude long cycles, like wrap = ?[4] -> ?[4]
	 */
	private static Object[] goTimesDfs(DataNode producer, DataNode start, Set<DataNode> used, Deque<DataNode> current) {
		// Element 0 is the best path length found and element 1 lists all paths of that length;
		// MAX_VALUE with an empty list means none.
		Object[] answer = {Integer.MAX_VALUE, new LinkedList<>()};

		// Only the top-level call can take this branch, because recursive calls are made only on
		// unused nodes; it records the path ending in an already used node.
		if (used.contains(producer) && !producer.equals(start) &&
				current.size() > 0 && !current.getLast().equals(start)) {// found something

			current.add(producer);
			LinkedList<DataNode> min = new LinkedList<>(current);
			answer[0] = min.size();
			((LinkedList<List<DataNode>>)answer[1]).add(min);
			current.removeLast();
		}


		used.add(producer);
		current.add(producer);
		for (DataNode node : producer.getDirectConsumers().stream().filter(Objects::nonNull).collect(Collectors.toList())) {
			// The start node is never entered. Stepping straight back to the node before the
			// producer is skipped too, so a pair a -> b -> a is not a cycle.
			if (node.equals(start)) continue;
			//todo for x -> x; not only max
			if (current.size() >= 2 && node.equals(getPenult(current))) continue;


			// An unused consumer is explored recursively; a shorter result replaces the answer and
			// an equally long one is merged into it.
			if (!used.contains(node)) {

				Object[] result = goTimesDfs(node, start, used, current);

				if ((int)answer[0] > (int)result[0]) {
					answer = result;
				} else if ((int)answer[0] == (int)result[0]) {
					((LinkedList<List<DataNode>>)answer[1]).addAll((LinkedList<List<DataNode>>)result[1]);
				}
			} else if (used.contains(node) &&
							current.size() > 0 && !current.getLast().equals(start)) {
				// in case of all drains (new XXX())


				if ((int)answer[0] > current.size() + 1) {
					// A used consumer closes a path of current.size() + 1 nodes; a shorter path
					// replaces all recorded ones, and the next branch appends one of equal length.
					// With prefix [p], path p -> a -> b and b feeding p, the result is [p, a, b,
					// p].
					current.add(node);
					answer[0] = current.size();
					LinkedList<DataNode> min = new LinkedList<>(current);
					((LinkedList<List<DataNode>>)answer[1]).clear();
					((LinkedList<List<DataNode>>)answer[1]).add(min);
					current.removeLast();
				} else if ((int)answer[0] == current.size() + 1) {// add all min
					current.add(node);
					answer[0] = current.size();
					LinkedList<DataNode> min = new LinkedList<>(current);
					((LinkedList<List<DataNode>>)answer[1]).add(min);
					current.removeLast();
				}
			}

		}

		// Unmarking on return keeps used limited to the initial set plus the current path, so
		// other branches may revisit this node.
		used.remove(producer);
		current.removeLast();

		return answer;
	}

	/**
	 * Returns the second-last element; the caller checks that the size is at least two first.
	 */
	private static DataNode getPenult(Deque<DataNode> deque) {
		Iterator<DataNode> desc = deque.descendingIterator();
		int i = 2;
		DataNode current = null;
		while (desc.hasNext()) {
			current = desc.next();
			if (--i == 0) return current;
		}
		return null;// will not reach this line
	}
	/**
	 * passedScope is a parameter, so it holds only in calls below the point where the search
	 * reached start's scope.
	 */
	private static <T> void goDfs(DataNode producer, DataNode start, boolean passedScope, Map<DataNode, Integer> times, Function<DataNode, T> mapper, Map<Cycle<T>, Integer> cycles, Deque<DataNode> current) {


		if(producer.equals(start.getScope())) passedScope = true;

		current.add(producer);


		for (DataNode node : producer.getDirectConsumers().stream().filter(Objects::nonNull).collect(Collectors.toList())) {

			if (!times.containsKey(node)) {
				times.put(node, times.get(producer) + 1);
				goDfs(node, start, passedScope, times, mapper, cycles, current);
			} else {
				// The recorded list is the whole path from the root producer plus the revisited
				// node, not only the looping part; merge counts repeats of equal cycles.
				if (times.get(node) >= 0 && passedScope) {
					// found a cycle
					current.add(node);

					List<T> classResult = current.stream().map(mapper).collect(Collectors.toList());


					cycles.merge(new Cycle<>(new LinkedList<>(classResult)), 1, Integer::sum);

					current.removeLast();
				}
			}

		}
		current.removeLast();
		// -1 marks the node finished, so later edges into it are not taken as cycles.
		times.put(producer, -1);
	}

}
