/*
 * Ranks completion options for one invocation context. The constructor sets context flags, scores
 * every option once to build a total, then scores each again and stores the result in the rating
 * map. compare orders options by stored score over that total, highest first. score takes a
 * kind-specific value from innerScore and, for options rooted in a method call, adjusts it by
 * import, package-usage and third-party data from the local file. Options judged poor while
 * scoring are gathered into the set returned by toBan.
 */
package com.huawei.code.complete.context.collectors;

import com.huawei.code.complete.bundle.BundleManager;
import com.huawei.code.complete.bundle.IClassDeclaration;
import com.huawei.code.complete.bundle.MethodDeclaration;
import com.huawei.code.complete.bundle.TypeUsageFeatures;
import com.huawei.code.complete.context.ExecutableInvocationContext;
import com.huawei.code.complete.context.IAccessOption;
import com.huawei.code.complete.context.InstanceAccessCollector;
import com.huawei.code.complete.context.LocalFileData;
import com.huawei.code.complete.context.options.BaseRef;
import com.huawei.code.complete.context.options.CallAccess;
import com.huawei.code.complete.context.options.ClassLiteralAccess;
import com.huawei.code.complete.context.options.ConstantAccess;
import com.huawei.code.complete.context.options.LiteralAccess;
import com.huawei.code.complete.context.options.MethodAccess;
import com.huawei.code.complete.context.options.NewAnonAccess;
import com.huawei.code.complete.context.options.NewArrayAccess;
import com.huawei.code.complete.context.options.RefAccess;
import com.huawei.code.complete.context.options.StaticCallAccess;
import com.huawei.code.complete.features.MethodUsageFeatures;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.FileDescriptor;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Comparator that orders {@code IAccessOption}s by descending score.
 *  <p>Options that should be dropped are collected and can be obtained with {@link #toBan()}.
 *  Scores are computed once in the constructor and kept in the rating map.</p>
 */
@SuppressWarnings("PMD")
public class OptionsComparator2 implements Comparator<IAccessOption>, Serializable {

    private static final long serialVersionUID = 1_106_930_188_905_353_761L;

    /**
     * Added to a class literal's usage count when the class is the enclosing class (SAME_CLAZZ) or
     * sits in the enclosing package (SAME_PACKAGE).
     */
    private static final int SAME_CLAZZ = 10_000;
    private static final int SAME_PACKAGE = 2_000;

    /**
     * Fallback rating for a call to a local method whose usage-based rating came out as zero; in
     * handleCallAccess it is divided by the call's complexity instead.
     */
    private static final double MIN_USER_TYPE_RATING = 4.0;

    /**
     * A type used more than this many times in total turns on boolean counts (useBool) in a
     * boolean context.
     */
    private static final int MIN_CONTEXT_USAGE_THRESHOLD = 5_000;

    private static final double MIN_METHOD_ACCESS_RATING = 0.4;

    /**
     * Lists of this size or larger skip the per-option scan in initContextDependent, so okCount
     * stays equal to the list size.
     */
    private static final int MAX_OPTIONS_TOT_TEST = 50;

    /**
     * With callCount 1000 and nestedCount 50 inside parameters, 1000 > 800 and 50 * 15 = 750 <
     * 1000, so the call is rated by 50 instead of 1000.
     */
    private static final int NESTED_COUNT_BALANCE = 15;
    private static final int SWITCH_TO_NESTED_COUNT_MIN = 800;

    private static final String JAVA_LANG_STRING = "java.lang.String";
    /**
     * Example: sum 20000 and rating 400000 give 20000 / 1000 + 1 + 400000 / 200000 = 23.
     */
    private static final int STRING_DOWNSCALE_FACTOR_IN_CONSTANT = 200_000;

    // Devide particular class/classes
    private static final Map<IClassDeclaration, Double> DEVIDE = new HashMap<>();
    static {
        // Constructor ratings for these classes are divided by the mapped value; a divisor below
        // 1.0 raises the rating, e.g. a LinkedHashMap newCount of 800 becomes 800 / 0.8 = 1000.
        DEVIDE.put(BundleManager.resolveBuildIn(SimpleDateFormat.class.getName()), 40.0);
        DEVIDE.put(BundleManager.resolveBuildIn(FileDescriptor.class.getName()), 100.0);
        DEVIDE.put(BundleManager.resolveBuildIn(Hashtable.class.getName()), 4.0);
        DEVIDE.put(BundleManager.resolveBuildIn(Properties.class.getName()), 4.0);
        DEVIDE.put(BundleManager.resolveBuildIn(LinkedHashSet.class.getName()), 0.8);
        DEVIDE.put(BundleManager.resolveBuildIn(LinkedHashMap.class.getName()), 0.8);
        DEVIDE.put(BundleManager.resolveBuildIn(File.class.getName()), 2.0);
        DEVIDE.put(BundleManager.resolveBuildIn(TreeSet.class.getName()), 1.4);
    }

    // Devide particular method names and classes to fight specific use cases
    private static final Map<String, Double> DEVIDE_NAME = new HashMap<>();
    static {
        // Divisors applied by method name in both handleMethodAccess overloads, e.g. a toString
        // rating of 100 becomes 100 / 20 = 5, while forEach 100 becomes 125.
        DEVIDE_NAME.put("toString", 20d);
        DEVIDE_NAME.put("hashCode", 5d);
        DEVIDE_NAME.put("put", 2d);
        DEVIDE_NAME.put("set", 3d);
        DEVIDE_NAME.put("forEach", 0.8);
        DEVIDE_NAME.put("map", 0.8);
        DEVIDE_NAME.put("filter", 0.8);
        DEVIDE_NAME.put("collect", 0.8);
        DEVIDE_NAME.put("compareToIgnoreCase", 20d);
        DEVIDE_NAME.put("compare", 20d);
        DEVIDE_NAME.put("toSet", 0.9);
        DEVIDE_NAME.put("toList", 0.9);
    }

    /**
     * Keys are "class.method"; only the CallAccess path checks them, so constructor and static
     * ratings are divided regardless.
     */
    private static final Set<String> DEVIDE_NAME_EXCEPTIONS = new HashSet<>();
    static {
        DEVIDE_NAME_EXCEPTIONS.add(StringBuilder.class.getName() + ".toString");
    }

    /**
     * Total of the first-pass scores, replaced by 1.0 when it comes out as zero so compare never
     * divides by zero.
     */
    private final double sum;

    /**
     * Returns the live set field, so it only holds its final contents after the constructor has
     * run.
     */
    public Set<IAccessOption> toBan() {
        return wantToBan;
    }

    @SuppressFBWarnings(value = "SE_BAD_FIELD", justification = "Workis. Don't touch it.")
    private final InstanceAccessCollector collector;

    protected ExecutableInvocationContext ctx;

    /**
     * Second-pass score per option; compare looks options up here, so it only works for options
     * that were in the constructor's list.
     */
    @SuppressFBWarnings(value = "SE_BAD_FIELD", justification = "Workis. Don't touch it.")
    protected Map<IAccessOption, Double> rating = new HashMap<>();

    /**
     * isBoolean marks a boolean condition or a return of boolean, broadType an array result whose
     * element type has a total usage above 40,000, and useBool switches call ratings from
     * callCount to boolCount.
     */
    private boolean isBoolean;
    private boolean broadType;
    private boolean useBool;

    @SuppressFBWarnings(value = "SE_BAD_FIELD", justification = "Workis. Don't touch it.")
    protected Set<IAccessOption> wantToBan = new HashSet<>();

    public OptionsComparator2(@Nullable final String resultType, @Nonnull final InstanceAccessCollector collector,
                              @Nonnull final List<IAccessOption> options, @Nonnull final ExecutableInvocationContext ctx) {
        Objects.requireNonNull(collector);
        Objects.requireNonNull(options);
        Objects.requireNonNull(ctx);

        double sum = 0.0;
        this.ctx = ctx;

        String resultTypeInternal = resultType;
        if (resultTypeInternal != null && Types.isArray(resultTypeInternal)) {
            resultTypeInternal = Types.fromArray(resultTypeInternal);
            final IClassDeclaration resolve = collector.resolve(resultTypeInternal);
            if (resolve != null) {
                final TypeUsageFeatures usage = resolve.usage();
                if (usage.totalCount > 40_000) {
                    broadType = true;
                }
            }
        }
        this.collector = collector;
        // Must run before any scoring, because useBool and isBoolean feed every later score.
        initContextDependent(collector, ctx, options);

        // During this pass the final field sum still reads 0.0, so RefAccess options fall through
        // innerScore to the default 1000.0, and boolean literals and String constant calls use a
        // sum of zero.
        for (final IAccessOption option : options) {
            final double s = score(option);
            sum += s;
        }
        if (sum == 0.0) {
            sum = 1.0;
        }

        this.sum = sum;

        // Rescoring with sum set can give values different from the first pass; only these
        // second-pass values are stored.
        for (final IAccessOption option : options) {
            rating.put(option, score(option));
        }
    }

    // Method is to be overridden in order to change rating behaviour for current context.
    protected void initContextDependent(final InstanceAccessCollector collector, final ExecutableInvocationContext ctx,
                                        final List<IAccessOption> options) {
        // Nested collectors (non-zero depth) keep isBoolean and useBool false.
        if (collector.depth != 0) {
            return;
        }

        isBoolean = ctx.isInBooleanCondition() || (ctx.isInReturnStatement() && "boolean".equals(ctx.getResultType()));

        if (ctx.getBaseType() != null && isBoolean) {
            final TypeUsageFeatures usage = collector.resolve(ctx.getBaseType()).usage();
            if (usage.totalCount > MIN_CONTEXT_USAGE_THRESHOLD) {
                useBool = true;
            }
        }

        final String prefix = ctx.prefix();
        if (prefix != null && prefix.length() > 0 && isBoolean) {
            // Because of the break, okCount ends as n or n - 1; n - 1 passes the majority test
            // only for n above 2, e.g. n = 3 gives 4 > 3 but n = 2 gives 2 > 2, false.
            int okCount = options.size();

            if (options.size() < MAX_OPTIONS_TOT_TEST) {
                for (final IAccessOption o : options) {
                    if (o instanceof MethodAccess) {
                        final MethodAccess methodAccess = (MethodAccess) o;
                        final IClassDeclaration iClassDeclaration = collector.resolve(methodAccess.baseType());
                        if (iClassDeclaration.isThirdPartyDefined() || iClassDeclaration.isUserDefined()) {
                            okCount--;
                            break;
                        }
                        if (iClassDeclaration.usage().totalCount < MIN_CONTEXT_USAGE_THRESHOLD) {
                            okCount--;
                            break;
                        }
                    }
                }
            }

            if (okCount * 2 > options.size()) {
                useBool = true;
            }
        }

    }

    /**
     * Score {@code IAccessOption} for further sorting.
     * Returns 0 if the score is NaN.
     *
     * @param option option
     * @return double score
     */
    public double score(@Nonnull final IAccessOption option) {
        // NaN from innerScore returns 0 straight away, skipping every adjustment below.
        Objects.requireNonNull(option);
        double v = innerScore(option);
        if (Double.isNaN(v)) {
            return 0;
        }

        final LocalFileData localFileData = collector.getLocalFileData();
        if (localFileData != null) {
            // Adjustments look at the root of the access chain, while any ban is recorded for the
            // option itself.
            final IAccessOption accessOption = option.root();

            if (accessOption instanceof MethodAccess) {
                final MethodAccess methodAccess = (MethodAccess) accessOption;

                final IClassDeclaration declaration = methodAccess.declaration().declaringClass();
                if (localFileData.hasImport(declaration)) {
                    // A declaring class already imported gets +1; an import of another class with
                    // the same simple name then divides by 10.
                    v += 1.0;
                }

                if (localFileData.hasImportWithOtherSimpleName(declaration)) {
                    v /= 10; // Ambiguous call
                }

                final int packageUsageCount = collector.manager().getPackageUsageCount(declaration);

                if (declaration.isThirdPartyDefined()) {
                    int thirdsPartyUsageCount = collector.manager().getThirdsPartyUsageCount(declaration);
                    // A third-party class with no recorded third-party usage is divided by 4.
                    if (thirdsPartyUsageCount == 0) {
                        v /= 4;
                    }
                }

                // An unused package bans the option when the result is a broad array type, and
                // halves it for non-user classes otherwise.
                if (packageUsageCount == 0) {
                    if (broadType) {
                        v /= 10.0; // drop bad ones
                        wantToBan.add(option);
                    } else if (!declaration.isUserDefined()) {
                        v /= 2; // Suppress classes that are not in the bundle (except
                        // user-defined classes)
                    }
                } else {
                    if (broadType) {
                        if (collector.inParameters() && option.root() instanceof StaticCallAccess) {
                            wantToBan.add(option); // candidate for banning
                        }
                    }
                }

                // prefere some use even in large code base
                if (packageUsageCount >= 0) {
                    // Small bonus that grows slowly with use, e.g. 99 uses add ln(100) * 0.01 ≈
                    // 0.046; a negative count adds nothing.
                    v += Math.log(packageUsageCount + 1) * 0.01;
                }

            }
        }
        return v;
    }

    @SuppressWarnings({"PMD.CollapsibleIfStatements", "PMD.AvoidDeeplyNestedIfStmts"})
    private double innerScore(@Nonnull final IAccessOption option) {
        // Branch order matters: MethodAccess is tested first, and RefAccess is only scored here
        // once sum is positive; otherwise it reaches the default.
        if (option instanceof MethodAccess) {
            return handleMethodAccess(option);
        } else if (sum > 0.0 && option instanceof RefAccess) {
            final double v = option.scaleCoef(ctx);
            final RefAccess refAccess = (RefAccess) option;
            // Scale coefficient times sum minus scope distance, e.g. 1.0 * (5000 - 3) = 4997; a
            // constant outside parameters instead gets v / 3, or v / 12 with no prefix.
            double v1 = v * (sum - ctx.scope().distance(option.toString()));
            if (refAccess.isConstant() && !collector.inParameters()) {
                v1 = v / 3.0;
                if (ctx.prefix() == null || ctx.prefix().length() == 0) {
                    v1 /= 4;
                }
            }
            return v1;
        } else if (option instanceof ClassLiteralAccess) {
            final NewAnonAccess newAnonAccess = (NewAnonAccess) option;
            final IClassDeclaration declaration = newAnonAccess.declaration();
            final TypeUsageFeatures usage = declaration.usage();
            // Prefer the enclosing class, then the enclosing package
            if (declaration.getName().equals(ctx.scope().getEnclosingClassName())) {
                return SAME_CLAZZ + usage.totalCount;
            }
            else if (declaration.getPackage().equals(ctx.scope().getEnclosingPackage())) {
                return SAME_PACKAGE + usage.totalCount;
            }
            else {
                return usage.totalCount;
            }
        } else if (option instanceof LiteralAccess) {
            // In a boolean context a literal scores one more than the first-pass total.
            if (isBoolean) {
                return this.sum + 1.0;
            } else {
                return ((LiteralAccess) option).getCount();
            }
        } else if (option instanceof ConstantAccess) {
            return ((ConstantAccess) option).getCount() * 3;
        } else if (option instanceof NewAnonAccess) {
            final NewAnonAccess newAnonAccess = (NewAnonAccess) option;
            final TypeUsageFeatures usage = newAnonAccess.declaration().usage();
            // A null usage falls through to the array check and then to the default.
            if (usage != null) {
                return 400 + usage.newCount;
            }
        }
        if (option instanceof NewArrayAccess) {
            if (broadType) {
                return 200.0;
            } else {
                return 20.0;
            }
        }
        // Default score for all other options
        return 1000.0;
    }

    @SuppressWarnings({"PMD.CyclomaticComplexity", "PMD.NPathComplexity"})
    private double handleMethodAccess(IAccessOption option) {
        final MethodAccess m = (MethodAccess) option;
        final MethodDeclaration declaration = m.declaration();
        double rating = 0.0;
        if (declaration.isConstructor()) {
            final IClassDeclaration declaration1 = declaration.declaringClass();
            rating = declaration1.usage().newCount;
            if (DEVIDE.containsKey(declaration1)) {
                rating /= DEVIDE.get(declaration1);
            }
        } else if (declaration.isStatic()) {
            final MethodUsageFeatures usage = declaration.usage();
            rating = useBool ? usage.boolCount : usage.callCount;
        } else if (option instanceof CallAccess) {
            final Pair<Boolean, Double> handleeCallAccess = handleCallAccess((CallAccess) option, declaration);
            rating = handleeCallAccess.getRight();
            if (handleeCallAccess.getLeft()) {
                return rating;
            }
            // Only a rating taken from a MethodAccess parent skips the floor; every other
            // CallAccess rating is at least 0.4.
            return Math.max(rating, MIN_METHOD_ACCESS_RATING);
        }

        // Honest declaration call rating
        double max = Math.max(rating, MIN_METHOD_ACCESS_RATING);

        if (DEVIDE_NAME.containsKey(declaration.getName())) {
            max /= DEVIDE_NAME.get(declaration.getName());
        }
        return max;
    }

    private Pair<Boolean, Double> handleCallAccess(final CallAccess callAccess, final MethodDeclaration declaration) {
        // A biCount of -2 makes callCount the rating, -1 derives it from the parent or uses
        // callCount / 5, and any other value is used as the rating directly.
        final int biCount = callAccess.biCount();
        final MethodUsageFeatures usage = callAccess.usage(collector);
        int callCount = useBool ? usage.boolCount : usage.callCount;

        // Decrease some influence of method names appearance in the code base
        if (collector.inParameters() && callCount > SWITCH_TO_NESTED_COUNT_MIN
                && usage.nestedCount * NESTED_COUNT_BALANCE < callCount) {
            callCount = usage.nestedCount;
        }

        double rating;
        if (biCount != -2) {
            rating = callAccess.biCount();
            if (rating == -1.0) {
                final IAccessOption parent = callAccess.parent();
                if (parent instanceof MethodAccess) {
                    // Takes a quarter of the smaller of the parent's score and the raw usage
                    // count; if that is zero, complexity 2 gives 2.0 for a local user or
                    // third-party method and 0.2 otherwise.
                    double v = Math.min(innerScore(parent), useBool ? usage.boolCount : usage.callCount)
                            / 4.0;
                    if (v == 0.0) {
                        final IClassDeclaration iClassDeclaration = declaration.declaringClass();
                        v = declaration.isLocal()
                                && (iClassDeclaration.isUserDefined() || iClassDeclaration.isThirdPartyDefined()) ?
                                MIN_USER_TYPE_RATING / callAccess.complexity() : MIN_METHOD_ACCESS_RATING
                                        / callAccess.complexity();
                    }
                    return Pair.of(true, v);
                }
                rating = callCount / 5.0;
            }
        } else {
            rating = callCount;
        }

        final IAccessOption root = callAccess.root();
        // Calls on a constant reference other than the base reference are divided by 5; String
        // methods there are pulled close to sum / 1000 + 1.
        if (root instanceof RefAccess && ((RefAccess) root).isConstant()  && !(root instanceof BaseRef)) {
            rating /= 5;

            if (declaration.declaringClass().getName().equals(JAVA_LANG_STRING)) {
                rating = sum / 1000.0 + 1.0 + rating / STRING_DOWNSCALE_FACTOR_IN_CONSTANT;
            }
        }

        // The false flag lets handleMethodAccess apply the 0.4 floor to this result.
        return Pair.of(false, handleMethodAccess(callAccess, declaration, rating));
    }

    private double handleMethodAccess(final CallAccess callAccess, final MethodDeclaration declaration,
                                      double rating) {
        // A zero rating falls back to a third of the declaration's own usage count.
        if (rating == 0.0) {
            final MethodUsageFeatures usage1 = callAccess.declaration().usage();
            rating = (useBool ? usage1.boolCount : usage1.callCount) / 3.0;
        }

        // Limit by the rating of a local parent call
        if (callAccess.parent() instanceof MethodAccess) {
            MethodAccess ms = (MethodAccess) callAccess.parent();
            // A local parent call caps the rating at the parent's score, so a chain rates no
            // higher than its local head.
            if (ms.declaration().isLocal()) {
                rating = Math.min(
                        innerScore(callAccess.parent()),
                        rating);
            }
        }

        final String name = declaration.getName();
        if (rating == 0.0) {
            // Local call
            if (declaration.isLocal()) {

                rating = MIN_USER_TYPE_RATING;
            }

        }

        // Scale down particular method names unless the class is excepted
        if (DEVIDE_NAME.containsKey(name) && !DEVIDE_NAME_EXCEPTIONS
                .contains(declaration.declaringClass().getName() + "." + name)) {
            rating /= DEVIDE_NAME.get(name);
        }

        // Reads the parent unconditionally, so the call must have a parent here; coefficients of
        // 1.0 or below leave the rating unchanged.
        final double scaleCoef = callAccess.parent().scaleCoef(ctx);
        if (scaleCoef > 1.0) {
            rating *= scaleCoef;
        }

        return rating;
    }

    public double sum() {
        return sum;
    }

    @Override
    public int compare(@Nullable final IAccessOption o1, @Nullable final IAccessOption o2) {
        // Both scores are divided by the same positive sum, so the order matches the raw ratings;
        // arguments are swapped for descending order.
        final double score1 = this.rating.get(o1) / this.sum;
        final double score2 = this.rating.get(o2) / this.sum;
        return Double.compare(score2, score1);
    }

}
