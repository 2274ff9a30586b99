/*
 * Gathers access options from contributors for one completion point, delegating type lookups,
 * subtype searches and caches to the wrapped InstanceAccessCollector and reading prefix and base
 * information from the invocation context. Contributors call add, which drops an option whose text
 * was already seen, then keeps it unchanged when nested or in parameters, or at top level checks
 * it against the typed prefix and base. Kept options stay in insertion order, and results returns
 * a copy of them.
 */
package com.huawei.code.complete.context.collectors;

import com.huawei.code.complete.bundle.AccessOptionCache;
import com.huawei.code.complete.bundle.IClassDeclaration;
import com.huawei.code.complete.bundle.MethodDeclaration;
import com.huawei.code.complete.context.ExecutableInvocationContext;
import com.huawei.code.complete.context.IAccessOption;
import com.huawei.code.complete.context.IClassResolver;
import com.huawei.code.complete.context.IScope;
import com.huawei.code.complete.context.InstanceAccessCollector;
import com.huawei.code.complete.context.options.BaseRef;
import com.huawei.code.complete.context.options.MethodAccess;
import com.huawei.code.complete.context.options.StaticCallAccess;
import com.huawei.code.complete.features.roles.IRoleAccess;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Facade for invocation scope, possible options dynamic context, collection of possible options and caches for containers.
 */
public final class AccessOptionsCollector implements IClassResolver {
  private final ExecutableInvocationContext context;
  private final InstanceAccessCollector innerCollector;
  private final Set<IAccessOption> results = new LinkedHashSet<>();
  private final IClassDeclaration target;
  /**
   * Filled on the first call of targetWithSubTypes and returned as is on every later call.
   */
  private Set<String> withSubtypes; // lazy initialization
  /**
   * Texts of every option offered to add, including rejected ones.
   */
  private final Set<String> added = new HashSet<>();

  public AccessOptionsCollector(@Nullable IClassDeclaration target, @Nonnull ExecutableInvocationContext context,
                                @Nonnull InstanceAccessCollector collector) {
    this.innerCollector = Objects.requireNonNull(collector);
    this.context = Objects.requireNonNull(context);
    this.target = target;
  }

  @Override
  public IClassDeclaration resolve(@Nonnull String name) {
    Objects.requireNonNull(name);
    return innerCollector.resolve(name);
  }

  /**
   * @return the current target type, its subtypes (if any) and primitive box/unbox type (if appliable).
   */
  public Set<String> targetWithSubTypes() {
    // Requires a target; a collector created with a null target fails here.
    Objects.requireNonNull(target);
    if (withSubtypes != null) {
      return withSubtypes;
    }
    withSubtypes = new LinkedHashSet<>();
    String name = target.getName();
    withSubtypes.add(name);
    // A primitive such as int also brings its boxed type into the set.
    if (Types.isSimple(name)) {
      withSubtypes.add(Types.getNormalByPrimitive(name));
    }
    for (IClassDeclaration d : innerCollector.findAllSubTypesRecursively(target)) {
      withSubtypes.add(d.getName());
    }
    return withSubtypes;
  }

  /**
   * Nesting depth of the inner collector; Conditions and the constructor search only build or
   * filter some options at depth 0.
   */
  public int level() {
    return innerCollector.depth;
  }

  public void add(@Nonnull IAccessOption option) {
    Objects.requireNonNull(option);
    add(option.toString(), option);
  }

  void add(String optionName, IAccessOption option) {
    // The text is recorded before filtering, so once an option is rejected, a later option with
    // the same text is dropped too.
    if (!added.add(optionName)) {
      return;
    }
    // Only depth 0 outside parameters is checked against the prefix and base.
    if (level() != 0 || inParameters()) {
      // add nested access as is
      results.add(option);
      return;
    }

    if (context.prefix() != null) {
      if (context.hasBase()) {
        IAccessOption toCheck = option;
        // Walks from the option up its parent chain until it meets a BaseRef or the root; the
        // element right after a BaseRef must be a method whose name starts with the prefix, and a
        // chain with no BaseRef is kept only if there is no static base or its root is a
        // StaticCallAccess.
        while (toCheck.parent() != option) {
          IAccessOption base = toCheck.parent();
          if (base instanceof BaseRef) {
            // the first element after the base should start with the given prefix
            if (toCheck instanceof MethodAccess &&
                    !((MethodAccess) toCheck).declaration().getName().startsWith(context.prefix())) {
              return;
            }
            break;
          }
          if (base == null) {
            // prefix exists, base exists and there is no base in the access chain => bad
            if (context.hasStaticBase() && !(toCheck instanceof StaticCallAccess)) {
              return;
            }
            break;
          }
          toCheck = base;
        }
      }
    } else if (context.hasBase() && context.hasStaticBase()) {
      // prefix is absent but there is a static base
      // all accesses should start with static base
      IAccessOption base = option.root();
      if (!(base instanceof StaticCallAccess)) {
        return;
      }
    }
    results.add(option);
  }

  public IClassDeclaration getTarget() {
    return target;
  }

  public IScope scope() {
    return context.scope();
  }

  public ExecutableInvocationContext getContext() {
    return context;
  }

  public Collection<IAccessOption> create(@Nonnull String name) {
    return innerCollector.create(name);
  }

  /**
   * Returns a copy, so callers can change the list without affecting later adds.
   */
  public List<IAccessOption> results() {
    return new ArrayList<>(results);
  }

  public boolean inParameters() {
    return innerCollector.inParameters();
  }

  Collection<MethodDeclaration> findAllReturning(IClassDeclaration declaration) {
    return innerCollector.findAllReturning(declaration);
  }

  public Collection<IClassDeclaration> findAllSubTypes(@Nonnull IClassDeclaration target) {
    Objects.requireNonNull(target);
    return innerCollector.findAllSubTypes(target);
  }

  @Override
  public boolean isSubtype(@Nullable String descriptorType, @Nullable String ct) {
    return innerCollector.isSubtype(descriptorType, ct);
  }

  public List<IClassDeclaration> findAllTypesStartingWith(@Nonnull String prefix) {
    Objects.requireNonNull(prefix);
    return innerCollector.findAllStarting(prefix);
  }

  public AccessOptionCache getConstructorCache() {
    return innerCollector.getConstructorCache();
  }

  public int size() {
    return results.size();
  }

  public IRoleAccess roleAccess() {
    return innerCollector.roleAccess();
  }
}
