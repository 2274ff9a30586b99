/*
 * Builds completion options that reach the target type through a method call, either a static call
 * or an instance call on a receiver the collector can create. contribute hands pure functional
 * targets to DirectChainContributor and otherwise gathers candidates with findAllReturning,
 * filtering them through acceptMethod unless completing parameters. Without a base type the search
 * takes methods returning the target, widened to its subtypes when a prefix exists or few were
 * found at the top level. A resolvable base type is walked up its superclass or super-interface
 * chain by addFromBase. Each candidate passes fillAccessOptionCollector's access and parameter
 * checks, then addOption picks the static or instance form.
 */
package com.huawei.code.complete.context.collectors;

import com.huawei.code.complete.bundle.BundleManager;
import com.huawei.code.complete.bundle.ClassDeclaration;
import com.huawei.code.complete.bundle.IClassDeclaration;
import com.huawei.code.complete.bundle.MethodDeclaration;
import com.huawei.code.complete.context.AccessOptions;
import com.huawei.code.complete.context.ExecutableInvocationContext;
import com.huawei.code.complete.context.IAccessOption;
import com.huawei.code.complete.context.options.CallAccess;
import com.huawei.code.complete.context.options.RefAccess;
import com.huawei.code.complete.context.options.StaticCallAccess;
import com.huawei.code.words.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class MethodContributor implements IAccessContributor {
  /**
   * Name fragments matched with contains, so addOption also drops names that merely contain them,
   * such as getWindow, which contains "do".
   */
  public static final List<String> CREATE_VERBS = Collections.unmodifiableList(
      Arrays.asList("create", "open", "new", "do", "connect"));
  static final String JAVA_OBJECT = "java.lang.Object";
  /**
   * Above this many candidates, instance calls are kept only for local methods of classes that are
   * not third-party defined, and a direct chain search is added.
   */
  static final int MAX_FULL_SEARCH = 400;
  private final BundleManager manager;
  /**
   * When set, the direct chain search is not started and no scope lookup is made for parameter
   * names, so a single non-simple parameter is accepted without a named argument.
   */
  private boolean worksInsideOfStaticCache;

  public MethodContributor(@Nullable BundleManager manager) {
    this.manager = manager;
  }

  public void setWorksInsideOfStaticCache(boolean on) {
    this.worksInsideOfStaticCache = on;
  }

  /**
   * A null method is never accessible. A null collector passes a null context to the method's own
   * check.
   */
  public static boolean isAccessible(@Nullable MethodDeclaration method, @Nullable AccessOptionsCollector collector) {
    if (method == null) {
      return false;
    }
    return method.isAccessible(collector != null ? collector.getContext() : null);
  }

  @Override
  public void contribute(@Nonnull final AccessOptionsCollector collector) {
    Objects.requireNonNull(collector);
    if (Types.isPureFunctional(collector.getTarget().getName())) {
      new DirectChainContributor(false).contribute(collector);
      return;
    }
    // In parameter positions the full list is kept, otherwise static methods must pass
    // acceptMethod while instance methods always do.
    final Collection<MethodDeclaration> methods = collector.inParameters() ? findAllReturning(collector) :
                                                  findAllReturning(collector).stream()
                                                      .filter(x -> acceptMethod(x, collector.getContext()))
                                                      .collect(Collectors.toList());
    final boolean overSize = methods.size() > MAX_FULL_SEARCH;
    if (overSize && !worksInsideOfStaticCache) {
      // Too many methods reach the target, so also try to find it directly
      new DirectChainContributor(false).contribute(collector);
    }
    methods.forEach(
        methodDeclaration -> fillAccessOptionCollector(collector, methodDeclaration, overSize)
    );
  }

  /**
   * Searches for a method returning either using base type to infer things.
   */
  private Collection<MethodDeclaration> findAllReturning(final AccessOptionsCollector collector) {
    final IClassDeclaration declaration = collector.getTarget();
    final ExecutableInvocationContext context = collector.getContext();
    if (context.getBaseType() == null) {
      // If the base type is not set, searching for anything:
      final Collection<MethodDeclaration> allReturning = collector.findAllReturning(declaration)
          .stream().filter(x -> !x.isConstructor())
          .collect(Collectors.toList());
      // Example: at level 0 with an empty prefix, finding one method triggers the subtype search,
      // while finding two does not. At nested levels the subtype search is never made.
      if ((!StringUtils.isEmpty(context.prefix()) || allReturning.size() < 2) &&
          collector.level() == 0) {
        // With a prefix or only few entries found at the top level, also search subtypes
        final Collection<IClassDeclaration> allSubTypes = collector.findAllSubTypes(declaration);
        if (allSubTypes.isEmpty()) { // Add anyway in case there's a missing one
          allSubTypes.add(declaration);
        }
        allSubTypes.forEach(c -> allReturning.addAll(collector.findAllReturning(c)));
      }
      return allReturning;
    }
    final ClassDeclaration decomposed;
    // When the base type does not resolve to a ClassDeclaration, or its chain returns nothing, the
    // code falls back to the search below.
    final IClassDeclaration baseDeclaration = collector.resolve(context.getBaseType());
    if (baseDeclaration instanceof ClassDeclaration) {
      decomposed = (ClassDeclaration) baseDeclaration;
      // If the baseType is known, trying to find a way from the base type to the returning type
      // by visiting return types, then visiting the returning type's return types, etc.
      final List<MethodDeclaration> baseReturning = new ArrayList<>();
      addFromBase(declaration, decomposed, baseReturning, collector, 0);
      if (!baseReturning.isEmpty()) {
        // For interfaces, additionally look at the methods from all the interface's sub-types
        addDirectSubTypes(collector, declaration, baseReturning, decomposed);
        return baseReturning;
      }
    }
    // Same search as the no-base-type branch, but without widening to subtypes.
    return collector.findAllReturning(declaration).stream().filter(x -> !x.isConstructor())
        .collect(Collectors.toList());
  }

  /**
   * Tries to go via possible method actions, trying to find a way to go from base type to returning type.
   */
  private void fillAccessOptionCollector(final AccessOptionsCollector collector,
                                         final MethodDeclaration method,
                                         final boolean skipInstances) {
    if (method.isConstructor() || !isAccessible(method, collector)) {
      return;
    }
    final IClassDeclaration call = method.declaringClass();
    IAccessOption paramOption = null;
    // At level 0 any parameter list is accepted. Deeper, a method with parameters needs exactly
    // one parameter, outside parameter positions, on a user or third-party class, with a user or
    // third-party target and a non-simple parameter type.
    if (collector.level() > 0) {
      String[] params = method.parameterTypes();
      if (params.length > 0) { // Check for better parameter names
        boolean isGoodParams = false;
        if (!collector.inParameters() && params.length == 1) {
          if (call.isThirdPartyDefined() || call.isUserDefined()) {
            boolean isTargetUser = collector.getTarget().isUserDefined() || collector.getTarget().isThirdPartyDefined();
            // User object has a method with a parameter => try a better name
            final String clazz = params[0];
            if (isTargetUser && !Types.isSimple(clazz)) {
              isGoodParams = worksInsideOfStaticCache;
              List<String> lookup = null;
              if (!worksInsideOfStaticCache) {
                lookup = collector.scope().lookup(Collections.singleton(clazz), manager);
              }
              // A named argument is used only when the lookup finds exactly one matching variable
              // in scope. With none or several, the method is dropped.
              if (CollectionUtils.isNotEmpty(lookup) && lookup.size() == 1) {
                final String name = lookup.iterator().next();
                paramOption = new RefAccess(name, params[0], 0.6);
                isGoodParams = true;
              }
            }
          }
        }
        if (!isGoodParams) { // no suitable argument for the parameters
          return;
        }
      }
    }
    addOption(collector, method, skipInstances, call, paramOption);
  }

  private void addOption(final AccessOptionsCollector collector,
                         final MethodDeclaration method,
                         final boolean skipInstances,
                         final IClassDeclaration call,
                         final IAccessOption paramOption) {
    // In a binary operation, calls that create or open something are skipped, e.g. newInstance or
    // connectTo.
    if (collector.getContext().isInBinaryOp() && Utils.anyMatch(CREATE_VERBS, method.getName()::contains)) { // avoid tmp var
      return;
    }
    if (method.isStatic()) {
      addStaticOption(collector, method, paramOption);
    } else if (!skipInstances || method.isLocal() && !call.isThirdPartyDefined()) {
      addInstanceOption(collector, method, paramOption);
    }
  }

  private void addDirectSubTypes(final AccessOptionsCollector collector,
                                 final IClassDeclaration declaration,
                                 final Collection<MethodDeclaration> returMethods,
                                 final ClassDeclaration decomposed) {
    // The extra subtype walk applies only to interface targets and needs a resolved base
    // declaration.
    if (!declaration.isInterface() || decomposed == null) {
      return;
    }
    collector.findAllSubTypes(declaration).forEach(
        decl -> {
          if (decl instanceof ClassDeclaration) {
            addFromBase(decl, decomposed, returMethods, collector, 0);
          }
        });
  }

  private void addFromBase(final IClassDeclaration returning,
                           final ClassDeclaration start,
                           final Collection<MethodDeclaration> returMethods,
                           final AccessOptionsCollector collector,
                           final int level) {
    // Levels 0 to 5 are visited, so at most six declarations are examined along one chain.
    if (level > 5) {
      return;
    }
    start.addReturning(returMethods, returning.getName());
    // The walk stops at java.lang.Object.
    if (start.getName().equals(JAVA_OBJECT)) {
      return;
    }
    // Interfaces recurse into each super-interface that resolves to a ClassDeclaration and never
    // look at a superclass.
    if (start.isInterface()) {
      for (String base : start.getSuperInterfaces()) {
        final IClassDeclaration baseDeclaration = collector.resolve(base);
        if (baseDeclaration instanceof ClassDeclaration) {
          addFromBase(returning, (ClassDeclaration)baseDeclaration, returMethods, collector, level + 1);
        }
      }
      return;
    }
    final String baseStr = start.getSuperClass();
    if (baseStr != null) {
      final IClassDeclaration baseDeclaration = collector.resolve(baseStr);
      if (baseDeclaration instanceof ClassDeclaration) {
        addFromBase(returning, (ClassDeclaration)baseDeclaration, returMethods, collector, level + 1);
      }
    }
  }

  /**
   * Instance methods are always accepted. A static method must match the prefix, the base name and
   * the base type where each is set.
   */
  public static boolean acceptMethod(@Nonnull final MethodDeclaration methodDeclaration,
                                     @Nonnull final ExecutableInvocationContext context) {
    Objects.requireNonNull(methodDeclaration);
    Objects.requireNonNull(context);
    final String prefix = context.prefix();
    final String baseName = context.getBaseName();
    final String baseType = context.getBaseType();
    if (!methodDeclaration.isStatic()) {
      return true;
    }
    if (prefix != null) { // The prefix is non obligatory
      // Example: with prefix "Str" and no base type, a static method declared in java.lang.String
      // passes because "String" starts with "Str". With a base type, the method name itself must
      // start with the prefix.
      final String name = baseType == null ? methodDeclaration.declaringClass().getSimpleName()
                                           : methodDeclaration.getName();
      if (!name.startsWith(prefix)) {
        return false;
      }
    }
    if (baseName != null) {
      // A set base name must equal the declaring class's simple name, so a variable name used as
      // the base rejects every static method.
      if (!baseName.equals(methodDeclaration.declaringClass().getSimpleName())) {
        return false;
      }
    }
    // Without a base type any class fits, otherwise it must be the declaring class
    return baseType == null || baseType.equals(methodDeclaration.declaringClass().getName());
  }

  private void addStaticOption(final AccessOptionsCollector collector, final MethodDeclaration method,
                               final IAccessOption paramOption) {
    StaticCallAccess option = AccessOptions.newStatic(method);
    if (collector.getContext().getBaseName() != null && collector.level() == 0) {
      option = option.clone(true);
    }
    // The argument found by fillAccessOptionCollector is attached as a one-element argument list.
    if (paramOption != null) {
      final ArrayList<IAccessOption> arrayList = new ArrayList<>();
      arrayList.add(paramOption);
      option = (StaticCallAccess) option.clone(arrayList);
    }
    collector.add(option);
  }

  private void addInstanceOption(final AccessOptionsCollector collector,
                                 final MethodDeclaration method,
                                 final IAccessOption paramOption) {
    final IClassDeclaration call = method.declaringClass();
    // Calls on the target's own class are added only when Conditions.acceptSameType allows them.
    if (call.equals(collector.getTarget()) && !Conditions.acceptSameType(call, collector)) {
      return;
    }
    final Collection<IAccessOption> base = collector.create(call.getName());
    final IAccessOption accessOption = AccessOptions.fromCollection(base);
    // No option is added when no receiver can be created or the receiver is a reference whose name
    // is all upper-case letters, as with a constant such as LOGGER.
    if (accessOption == null ||
        accessOption instanceof RefAccess && Utils.isAllUpperCaseLetters(((RefAccess) accessOption).name())) {
        return;
    }
    CallAccess option = AccessOptions.newCall(
        accessOption,
        method
    );
    if (paramOption != null) {
      final ArrayList<IAccessOption> arrayList = new ArrayList<>();
      arrayList.add(paramOption);
      option = (CallAccess) option.clone(arrayList);
    }
    collector.add(option);
  }
}
