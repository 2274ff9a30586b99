/*
 * Offers new expressions for the completion target. findConstructors walks the target and its
 * subtypes, up to five levels deep, collecting producers for accessible constructors, anonymous
 * classes, listener adapters and arrays, and by default reuses the collector's AccessOptionCache.
 * filterResults then calls each producer once with flags from the context: whether anonymous
 * classes fit the prefix and whether the target type is accessible. It drops null results and
 * keeps the first option per text, and these go to the collector. setNotNeedsNew must be called
 * before contribute to turn constructor options into their no-new form.
 */
package com.huawei.code.complete.context.collectors;

import com.huawei.code.complete.bundle.AccessOptionCache;
import com.huawei.code.complete.bundle.ClassDeclaration;
import com.huawei.code.complete.bundle.IClassDeclaration;
import com.huawei.code.complete.bundle.MethodDeclaration;
import com.huawei.code.complete.bundle.TypeUsageFeatures;
import com.huawei.code.complete.context.AccessOptions;
import com.huawei.code.complete.context.ExecutableInvocationContext;
import com.huawei.code.complete.context.IAccessOption;
import com.huawei.code.complete.context.IAccessOptionProducer;
import com.huawei.code.complete.context.options.IConstructorAccess;
import com.huawei.code.complete.context.options.NewAnonAccess;
import com.huawei.code.complete.context.options.NewArrayAccess;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * <code>new</code> contributor, collects all accessible constructors from scope and class hierarchy.
 */
public class ConstructorsContributor implements IAccessContributor {
  /**
   * findConstructors stops once the level exceeds this value, so levels 0 to 4 are searched.
   */
  private static final int MAX_RECURSION_LEVEL = 4;
  /**
   * Marker interfaces whose subtypes are not searched for constructors.
   */
  private static final Set<String> NO_SUB_TYPES = new HashSet<>();
  /**
   * Types that skip subtype search and count as listeners, so as interfaces they can get an
   * anonymous implementation.
   */
  private static final Set<String> ANONYMOUS = new HashSet<>();

  static {
    NO_SUB_TYPES.add("java.lang.Cloneable");
    NO_SUB_TYPES.add("java.io.Serializable");
    ANONYMOUS.add(Runnable.class.getName());
  }

  private final boolean useCache;
  private boolean notNeedsNew;

  public ConstructorsContributor() {
    this(true);
  }

  ConstructorsContributor(boolean useCache) {
    this.useCache = useCache;
  }

  @Override
  public void contribute(@Nonnull AccessOptionsCollector collector) {
    Objects.requireNonNull(collector);
    IClassDeclaration target = collector.getTarget();
    if (target != null) {
      ExecutableInvocationContext context = collector.getContext();
      // stop 'new foo.xxx(...'
      if (context.getBaseName() == null || collector.inParameters()) {
        final String targetName = target.getName();
        // With useCache false, each call builds from a fresh cache and shares nothing with other
        // contributions.
        AccessOptionCache cache = useCache ? collector.getConstructorCache() : new AccessOptionCache();
        List<IAccessOptionProducer> results = findConstructors(collector, targetName, target, 0, cache);
        filterResults(results, context, target, collector.inParameters()).forEach(collector::add);
      }
    }
  }

  @Nonnull
  private List<IAccessOptionProducer> findConstructors(AccessOptionsCollector collector, String targetName,
                                                       IClassDeclaration target, int level, AccessOptionCache cache) {
    if (target.isEnum() || level > MAX_RECURSION_LEVEL) {
      return Collections.emptyList();
    }
    // A name already in the cache returns its stored producers without another search.
    if (cache.contains(targetName)) {
      return cache.getOptionsProperties(targetName);
    }
    // Only level 0 takes its list from the cache for the target name; subtype levels build fresh
    // lists that are merged into the caller's.
    List<IAccessOptionProducer> targetOptions = level == 0 ? cache.getOptionsProperties(targetName) : new ArrayList<>();
    // At top level outside parameters, an array target only offers a new array, with no
    // constructor or subtype search.
    if (collector.level() == 0 && Types.isArray(targetName) && !collector.inParameters()) {
      targetOptions.add((ctx, inParameters, isAnonymousAccepted, isAccessOk) -> new NewArrayAccess(target));
      return targetOptions;
    }

    addInstantiable(collector, target, targetOptions);
    addAnonymous(collector, target, targetOptions);

    if (NO_SUB_TYPES.contains(targetName)) {
      return targetOptions; // subtypes of these marker interfaces are skipped
    }
    if (!ANONYMOUS.contains(targetName)) {
      Collection<IClassDeclaration> subTypes = collector.findAllSubTypes(target);
      if (subTypes.size() < 500) {
        // types with too many subtypes are skipped
        subTypes.forEach(subType -> targetOptions.addAll(findConstructors(collector, subType.getName(), subType, level + 1, cache)));
      }
    }
    addListener(collector, target, targetName, targetOptions);
    return targetOptions;
  }

  private static void addInstantiable(AccessOptionsCollector collector, IClassDeclaration target, List<IAccessOptionProducer> targetOptions) {
    if (!target.isInstantiable()) {
      return;
    }
    for (MethodDeclaration methodDeclaration : target.getMethods()) {
      if (!methodDeclaration.isConstructor() || !MethodContributor.isAccessible(methodDeclaration, collector)) {
        continue;
      }
      // Access is decided when the producer runs: inside parameters any accessible constructor
      // fits, otherwise acceptConstructor must accept the prefix and base type.
      targetOptions.add((ctx, inParameters, isAnonymousAccepted, isAccessOk) -> {
        if (isAccessOk && (inParameters || acceptConstructor(methodDeclaration, ctx))) {
          return AccessOptions.newConstructor(methodDeclaration, isCompletesStatement(ctx));
        }
        return null;
      });
    }
  }

  private static void addListener(AccessOptionsCollector collector, IClassDeclaration target,
                                  String targetName, List<IAccessOptionProducer> targetOptions) {
    if (!looksLikeListener(target, targetName)) {
      return;
    }
    // For an interface named FooListener, looks up FooAdapter; if that implements FooListener, an
    // anonymous adapter is offered when it is a ClassDeclaration, otherwise an anonymous
    // FooListener itself.
    IClassDeclaration resolvedAdapter = collector.resolve(targetName.substring(0, targetName.length() - "Listener".length()) + "Adapter");
    if (resolvedAdapter != null && Arrays.asList(resolvedAdapter.getSuperInterfaces()).contains(targetName)) {
      if (resolvedAdapter instanceof ClassDeclaration) {
        targetOptions.add(createProducer(resolvedAdapter));
      }
    } else {
      targetOptions.add(createProducer(target));
    }
  }

  private static IAccessOptionProducer createProducer(IClassDeclaration adapter) {
    return (ctx, inParameters, isAnonymousAccepted, isAccessOk) -> new NewAnonAccess(adapter);
  }

  private static boolean looksLikeListener(IClassDeclaration target, String targetName) {
    return target.isInterface() && (targetName.endsWith("Listener") || ANONYMOUS.contains(targetName));
  }

  private static void addAnonymous(AccessOptionsCollector collector, IClassDeclaration target, List<IAccessOptionProducer> targetOptions) {
    TypeUsageFeatures.InstantiationInfo instantiationInfo = target.usage().instantiationInfo;
    int total = 0;
    for (TypeUsageFeatures.NewRecord newRecord : instantiationInfo) {
      total += newRecord.count;
    }
    for (TypeUsageFeatures.NewRecord newRecord : instantiationInfo) {
      // Keeps a type used in more than a third of recorded instantiations; with counts 5, 3 and 2
      // (total 10), only 5 passes, since 15 > 10 but 9 is not, so at most two records can pass.
      if (newRecord.count * 3 > total) {
        IClassDeclaration resolve = collector.resolve(newRecord.value);
        if (resolve != null) {
          addAnonymousInternal(resolve, targetOptions);
        }
      }
    }
    // Functional interfaces can also be offered as anonymous implementations of themselves.
    if (Types.isPureFunctional(target.getName())) {
      addAnonymousInternal(target, targetOptions);
    }
  }

  private static void addAnonymousInternal(IClassDeclaration resolve, List<IAccessOptionProducer> targetOptions) {
    // Only abstract classes and interfaces need an anonymous body; other types are ignored here.
    if (resolve.isAbstract() || resolve.isInterface()) {
      targetOptions.add(createAnonymousProducer(resolve));
    }
  }

  private static IAccessOptionProducer createAnonymousProducer(IClassDeclaration adapter) {
    return (ctx, inParameters, isAnonymousAccepted, isAccessOk) -> isAnonymousAccepted ? new NewAnonAccess(adapter) : null;
  }

  public static boolean isAccessOk(@Nonnull IClassDeclaration target, @Nonnull ExecutableInvocationContext context) {
    Objects.requireNonNull(target);
    Objects.requireNonNull(context);
    // Public types, or types in the same package as the completion scope, are accessible; a type
    // with a null package counts only when public.
    return target.isPublic() || target.getPackage() != null &&
            target.getPackage().equals(context.scope().getEnclosingPackage());
  }

  public static boolean acceptConstructor(@Nonnull MethodDeclaration methodDeclaration, @Nonnull ExecutableInvocationContext context) {
    Objects.requireNonNull(methodDeclaration);
    Objects.requireNonNull(context);
    String prefix = context.prefix();
    if (prefix != null) {
      String simpleName = methodDeclaration.declaringClass().getSimpleName();
      String newSimpleName = "new " + simpleName;
      // in a direct new, the prefix may also match the part after '$'
      if (!newSimpleName.startsWith(prefix)
              && (!context.isInDirectNew() || !simpleName.startsWith(prefix, simpleName.indexOf("$") + 1))) {
        return false;
      }
    }
    String newBaseType = context.getBaseType();
    // Even with a matching prefix, a constructor is refused when the context has a base type.
    return newBaseType == null;
  }

  private Map<String, IAccessOption> filterResults(List<IAccessOptionProducer> optionProducers, ExecutableInvocationContext context,
                                                          IClassDeclaration target, boolean inParameters) {

    Map<String, IAccessOption> result = new HashMap<>();
    String prefix = context.prefix();
    // Anonymous classes fit when there is no prefix, the prefix starts "new" (such as "ne"), it
    // starts the target's simple name, or completion is inside parameters.
    boolean isAnonymousAccepted = prefix == null || "new".startsWith(prefix) ||
            target.getSimpleName().startsWith(prefix) || inParameters;
    // Computed once for the target and passed to every producer, including those for subtype
    // constructors.
    boolean isAccessOk = isAccessOk(target, context);
    optionProducers.forEach(producer -> {
      IAccessOption option = producer.create(context, inParameters, isAnonymousAccepted, isAccessOk);
      if (option != null) {
        if (notNeedsNew) {
          if (option instanceof IConstructorAccess) {
            option = ((IConstructorAccess) option).withNotNeedsNew(notNeedsNew);
          }
        }
        // Several producers can yield options with the same text; only the first one is kept.
        result.putIfAbsent(option.toString(), option);
      }
    });
    return result;
  }

  public static boolean isCompletesStatement(@Nonnull ExecutableInvocationContext context) {
    Objects.requireNonNull(context);
    // True only for an expression outside nested calls, boolean conditions and throw clauses, with
    // a known result type; newConstructor receives it as its statement flag.
    return !context.isInNestedCall() && !context.isInBooleanCondition() && !context.isInThrowClause() && context.getResultType() != null;
  }

  public void setNotNeedsNew(boolean skipNormal) {
    this.notNeedsNew = skipNormal;
  }
}
