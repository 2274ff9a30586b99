/*
 * Fills in the arguments of method-call completion options. enchant sends each method option
 * through fixParameters. fixParameters picks a special enchanter by method name (only "toArray" is
 * registered here) and falls back to the subclass's calculateParameters; results that share a
 * string form are merged, keeping the best rating. getParamOptions gathers rated candidate values
 * of a parameter type from the collector, with a recursion limit and a per-type cache. fromList
 * combines per-parameter candidate lists into the highest-rated argument tuples. level and the
 * collector's flags are shared state, and getParamOptions saves and restores them around each
 * lookup.
 */
package com.huawei.code.complete.context.parameters;

import com.huawei.code.complete.bundle.MethodDeclaration;
import com.huawei.code.complete.context.ExecutableInvocationContext;
import com.huawei.code.complete.context.IAccessOption;
import com.huawei.code.complete.context.IScope;
import com.huawei.code.complete.context.InstanceAccessCollector;
import com.huawei.code.complete.context.options.MethodAccess;
import com.huawei.code.complete.context.options.RefAccess;
import com.huawei.code.complete.suggestions.impl.RatedOption;
import com.huawei.code.complete.suggestions.impl.SuggestionService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.PriorityQueue;

import javax.annotation.Nonnull;

import org.apache.commons.collections4.ListUtils;

public abstract class AbstractParameterEnchanter implements IParameterEnchanter {

    /**
     * Upper bound on the tuples fromList returns for lists of two or more parameters.
     */
    private static final int MAX_PARAMETER_OPTIONS = 3;
    /**
     * level is incremented before this check, so only nesting levels 1 and 2 actually look up
     * candidates.
     */
    static final int MAX_PARAMETER_RECURSION_LEVEL = 3;

    protected final OverloadsCalculator overloadsCalculator;

    /**
     * Keyed by method name; a hit overrides calculateParameters unless that enchanter returns
     * null.
     */
    protected Map<String, IParameterEnchanter> enchanters=new HashMap<>();

    protected final InstanceAccessCollector collector;
    /**
     * Current nesting depth of getParamOptions; it also selects which cache map is used.
     */
    protected int level=0;

    public AbstractParameterEnchanter(@Nonnull InstanceAccessCollector collector) {
        Objects.requireNonNull(collector);
        this.collector = collector;
        enchanters.put("toArray", new ToArrayEnchanter(collector));
        overloadsCalculator = new OverloadsCalculator(collector);
    }

    public ExecutableInvocationContext context() {
        return collector.context();
    }

    protected IScope scope() {
        return collector.scope();
    }

    /**
     * Returns null for an empty list, for a single empty list, or when the tail yields nothing. A
     * single list is sorted in place, which changes the caller's list, and gives its first three
     * options as one-element tuples. For longer lists it recurses on the tail and pairs each of up
     * to four leading options of the first list, in their given order, with every tail tuple that
     * does not already hold the same option. The rating of a pair is the product of the two
     * ratings. Example: ratings 2.0 and 1.0 paired with tails of 1.5 and 0.5 give 3.0, 1.0, 1.5
     * and 0.5, and the method returns 3.0, 1.5 and 1.0.
     */
    static List<Args> fromList(List<List<RatedOption>> ops) {
        int size = ops.size();
        if (size == 0) {
            return null;
        }
        if (size == 1) {
            ArrayList<Args> res=new ArrayList<>();
            int num = 0;
            List<RatedOption> ratedOptions = ops.get(0);
            Collections.sort(ratedOptions);
            if (ratedOptions.isEmpty()) {
                return null;
            }
            for (RatedOption o : ratedOptions) {
                Args args = new Args();
                args.opts.add(o.getOption());
                args.rating = o.getRating();
                res.add(args);
                if (num == 2) {
                    break;
                }
                num++;
            }
            return res;
        }
        ArrayList<Args> res=new ArrayList<>();
        int num = 0;
        List<Args> tailArgs = fromList(ops.subList(1, ops.size()));
        if (tailArgs != null && !tailArgs.isEmpty()) {
            PriorityQueue<Args> combinations = new PriorityQueue<>();
            for (RatedOption o : ops.get(0)) {
                for (Args tail : tailArgs) {
                    if (!tail.opts.contains(o.getOption())) {
                        Args args = new Args();
                        args.opts.add(o.getOption());
                        args.opts.addAll(tail.opts);
                        args.rating = o.getRating() * tail.rating;
                        combinations.add(args);
                    }
                }
                // Checked after an option is processed, so options 0 to 3 are combined and the
                // loop stops at the fourth.
                if (num > 2) {
                    break;
                }
                num++;
            }
            // Args orders by descending rating, so each poll takes the best remaining combination.
            int limit = Math.min(MAX_PARAMETER_OPTIONS, combinations.size());
            for (int i = 0; i < limit; i++) {
                res.add(combinations.poll());
            }
            return res;
        }
        return null;
    }

    /**
     * An argument tuple is rejected when any entry is a reference whose text equals the context's
     * base name, a call to the same declaration as use, or already contained in use.
     */
    boolean shouldBlock(MethodAccess use, Args a) {
        boolean blockArgs = false;
        for (IAccessOption accessOption : a.opts) {
            if (accessOption instanceof RefAccess) {
                String suggestionString = accessOption.toString();
                if (suggestionString.equals(context().getBaseName())) {
                    blockArgs = true;
                    break;
                }
            }
            if (accessOption instanceof MethodAccess && ((MethodAccess) accessOption).declaration().equals(use.declaration())) {
                blockArgs = true;
                break;
            }
            if (use.contains(accessOption)) {
                blockArgs=true;
                break;
            }
        }
        return blockArgs;
    }

    public List<RatedOption> enchant(@Nonnull List<RatedOption> opts) {
        Objects.requireNonNull(opts);
        ArrayList<RatedOption> result = new ArrayList<>();
        HashMap<String, RatedOption> resultOptions=new HashMap<>();
        // Both values start at 0, which serves as "unset". An option rated 0 therefore leaves
        // acceptedMin unset for the next one.
        double max = 0.0;
        double acceptedMin = 0.0;
        int count = 0;
        for (RatedOption option : opts) {
            max = Math.max(option.getRating(), max);
            if (acceptedMin == 0) {
                acceptedMin = option.getRating();
            } else {
                acceptedMin = Math.min(acceptedMin, option.getRating());
            }
            // count ends up as the number of leading options before the running minimum falls
            // below a quarter of the running maximum. Example: ratings 8, 4 and 1.5 give count 2,
            // because 1.5 < 8/4.
            if (acceptedMin < max / 4) {
                break;
            }
            count++;
        }
        for (RatedOption option : opts) {
            if (option.getOption() instanceof MethodAccess) {
                // A null result counts as empty, so a method option whose enchanter gives nothing
                // is dropped from the output rather than kept unchanged.
                List<RatedOption> parameters = ListUtils.emptyIfNull(fixParameters((MethodAccess) option.getOption(), option.getRating(), count));
                for(RatedOption paramOption: parameters) {
                    String key = paramOption.getOption().toString();
                    RatedOption ratedOption = resultOptions.get(key);
                    // Candidates with the same string form are merged, and only the highest-rated
                    // one is kept.
                    if (ratedOption == null || ratedOption.getRating() < paramOption.getRating()) {
                        resultOptions.put(key, paramOption);
                    }
                }
            } else {
                result.add(option);
            }
        }
        // Options that are not method calls come first in their original order, followed by the
        // merged candidates in HashMap order.
        result.addAll(resultOptions.values());
        return result;
    }

    private static final boolean TRACK_OPTIONS = false;
    /**
     * opts serves nested lookups (level above 1), and opts1 serves top-level ones (level 1 after
     * the increment).
     */
    private final Map<String, List<RatedOption>> opts = new HashMap<>();
    private final Map<String, List<RatedOption>> opts1 = new HashMap<>();

    private void putCachedOptions(String type, List<RatedOption> options) {
        if (level > 1) {
            opts.put(type, options);
        } else {
            opts1.put(type, options);
        }

    }

    private List<RatedOption> getCachedOptions(String type) {
        if (level > 1) {
            return opts.get(type);
        }
        return opts1.get(type);
    }

    private boolean hasOptions(String type) {
        if (level > 1) {
            return opts.containsKey(type);
        }
        return opts1.containsKey(type);
    }

    /**
     * Saves the collector's inParameters and userAsBase flags, marks the lookup as parameter
     * search, and raises both level and collector.depth. The finally block undoes all four on
     * every exit, including the early returns.
     */
    List<RatedOption> getParamOptions(String type, boolean userDefined) {
        boolean inParameters = collector.inParameters();
        boolean isUserAsBase = collector.isUserAsBase();
        try {
            level++;
            collector.depth++;
            collector.setInParameters(true);
            collector.setUserAsBase(userDefined);
            if (level >= MAX_PARAMETER_RECURSION_LEVEL) {
                return Collections.emptyList();
            }
            if (hasOptions(type)) {
                return getCachedOptions(type);
            }
            // An empty placeholder is stored before the lookup, so a recursive request for the
            // same type at the same level gets the empty list instead of looping. If no options
            // are found, the placeholder stays as the cached answer.
            putCachedOptions(type, Collections.emptyList());
            List<IAccessOption> options = getOptions(type, userDefined);
            if (options != null && options.size() > 0) {
                List<RatedOption> ratedOptions = SuggestionService.rateAndScore(options, "", type, collector, false, true);
                putCachedOptions(type, ratedOptions);
                return ratedOptions;
            }
        } finally {
            collector.setInParameters(inParameters);
            collector.setUserAsBase(isUserAsBase);
            collector.depth--;
            level--;
        }
        return Collections.emptyList();
    }

    private List<IAccessOption> getOptions(String type, boolean userDefined) {
        // A null type gives no candidates, and the empty placeholder then stays in the cache.
        if (type == null) {
            return Collections.emptyList();
        }
        return collector.options(collector.resolve(type));
    }

    @Override
    public List<RatedOption> fixParameters(@Nonnull MethodAccess option, double rating, int count) {
        Objects.requireNonNull(option);
        MethodDeclaration mainDeclaration = option.declaration();
        String name = mainDeclaration.getName();
        // A name-specific enchanter returning null falls through to calculateParameters.
        if (enchanters.containsKey(name)) {
            IParameterEnchanter iParameterEnchanter = enchanters.get(name);
            if (iParameterEnchanter != null) {
                List<RatedOption> ratedOptions = iParameterEnchanter.fixParameters(option, rating, count);
                if (ratedOptions != null) {
                    return ratedOptions;
                }
            }
        }
        return calculateParameters(option, rating, count);
    }

    /**
     * Subclasses may return null; enchant treats that as no candidates.
     */
    protected abstract List<RatedOption> calculateParameters(MethodAccess option, double rating, int count);
}
