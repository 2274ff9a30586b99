package com.huawei.code.complete.bundle;

import com.github.javaparser.JavaParser;
import com.github.javaparser.ParseException;
import com.github.javaparser.ParseResult;
import com.github.javaparser.Problem;
import com.github.javaparser.ast.CompilationUnit;
import com.huawei.code.ast.usagedata.UsageDataService;
import com.huawei.code.complete.context.IClassResolver;
import com.huawei.code.complete.context.LocalFileData;
import com.huawei.code.complete.context.opt.FastPathFinder;
import com.huawei.code.complete.local.ReflectionBasedTemplateResolver;
import com.huawei.code.complete.util.ClassUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.LoggerFactory;

/**
 * Holding information/connection about bundles and information
 */
@SuppressWarnings("UnusedDeclaration")
public class BundleManager implements IClassResolver {

  public int getThirdsPartyUsageCount(@Nonnull IClassDeclaration target) {
    return 0;
  }

  public int getPackageUsageCount(@Nonnull IClassDeclaration target) {
    return -1;
  }

  public static void withNoCache() {
    useCache = false;
  }

  private static final int MAX_CLASS_NAME_PREFIX = 4;
  /**
   * upper bound on the number of classes collected by {@link #fillSubtypes}
   */
  private static final int MAX_SUBTYPES = 1000;
  /**
   * This is a static switch. Once withNoCache clears it, findAllReturning stops storing results
   * but still returns entries that are already cached.
   */
  private static boolean useCache = true;
  /**
   * Holds reflection-built declarations for java names missing from the java bundle. findAllLocal
   * and addRare scan them after the system bundles.
   */
  private static final List<ClassDeclaration> RARELY_USED_LIST = new ArrayList<>();
  /**
   * Created during class initialization. The static block that resolves StandardCharsets runs only
   * after every static field above is set, so it must stay below them.
   */
  private static final BundleManager BUNDLE_MANAGER = new BundleManager();
  /**
   * Keyed by qualified name. A null value records a class that could not be built, so it is not
   * tried again.
   */
  private static final Map<String, ClassDeclaration> RARELY_USED_CLASSES = new HashMap<>();
  private static final Map<String, Collection<MethodDeclaration>> CACHED_METHODS = new LRUCache<>(2_000);
  private static final Map<String, Collection<IClassDeclaration>> CACHED_CLASSES = new LRUCache<>(2_000);
  protected final Map<String, Set<IClassDeclaration>> cachedSubClasses = new LRUCache<>(2_000);

  protected final Map<String, ClassInformationBundle> bundles = new HashMap<>();

  private final AccessOptionCache constructorBaseCache = new AccessOptionCache();
  private final AccessOptionCache constructorParameterCache = new AccessOptionCache();
  /**
   * Per-instance cache of class lookups by short prefix.
   */
  private final LRUCache<String, List<IClassDeclaration>> classNameLRUCache = new LRUCache<>(40);
  private final FastPathFinder finder = new FastPathFinder(this);
  private String lastPath;
  private LocalFileData lastData;
  private long lastModified;

  static {
    // initialize StandardCharsets
    BundleManager.getInstance().resolve(StandardCharsets.class.getName());
  }

  /**
   * Protect constructor for usage with internal manager
   */
  protected BundleManager() {
    // nothing...
  }

  public static BundleManager getInstance() {
    return BUNDLE_MANAGER;
  }

  /**
   * return all methods that return an instance of {@code clazz}. Used for figuring out how to get
   * instances of certain methods.
   *
   * @param clazz the name of the returning class
   * @return collection of all {@link MethodDeclaration}
   */
  public static Collection<MethodDeclaration> findAllReturning(@Nullable String clazz) {
    // The cached list is the same object handed to every caller, so changing it changes later
    // results for that name.
    if (CACHED_METHODS.containsKey(clazz)) {
      return CACHED_METHODS.get(clazz);
    }
    ArrayList<MethodDeclaration> res = new ArrayList<>();
    acceptForSystemBundles(bundle -> res.addAll(bundle.findAllReturningInThisBundle(clazz)));
    addRare(clazz, res);
    if (useCache) {
      CACHED_METHODS.put(clazz, res);
    }
    return res;
  }

  /**
   * Shares CACHED_METHODS with findAllReturning, so whichever of the two runs first for a name
   * decides what both return afterwards.
   */
  public static Collection<MethodDeclaration> findAllReturningOld(@Nullable String clazz) {
    if (CACHED_METHODS.containsKey(clazz)) {
      return CACHED_METHODS.get(clazz);
    }
    ArrayList<MethodDeclaration> res = new ArrayList<>();
    acceptForSystemBundles(bundle -> res.addAll(bundle.findAllReturningInThisBundleOld(clazz)));
    addRare(clazz, res);
    if (useCache) {
      CACHED_METHODS.put(clazz, res);
    }
    return res;
  }

  /**
   * Any Throwable while scanning is reported and swallowed; methods already added to res stay
   * there.
   */
  protected static void addRare(String clazz, List<MethodDeclaration> res) {
    try {
      for (ClassDeclaration rare : RARELY_USED_LIST) {
        rare.addReturning(res, clazz);
      }
    } catch (Throwable ex) {
      UsageDataService.reportError(ex);
    }
  }

  /**
   * invoke consumer once for all buildin bundles (java, javax, org)
   *
   * @param consumer consumer that takes the bundle
   */
  private static void acceptForSystemBundles(Consumer<ClassInformationBundle> consumer) {
    // Results follow this order: java, then javax, then org.
    consumer.accept(BUNDLE_MANAGER.getBundle("java"));
    consumer.accept(BUNDLE_MANAGER.getBundle("javax"));
    consumer.accept(BUNDLE_MANAGER.getBundle("org"));
  }

  public FastPathFinder getFinder() {
    return finder;
  }

  public static ClassInformationBundle bundle(@Nullable String bucket) {
    return BUNDLE_MANAGER.getBundle(bucket);
  }

  /**
   * Find all classes that starts with name.
   * For built-in classes only.
   *
   * @param starts string to start found classes with
   * @return list of classes
   */
  protected List<IClassDeclaration> findAllLocal(String starts) {
    List<IClassDeclaration> result = new ArrayList<>();
    acceptForSystemBundles(bundle -> result.addAll(bundle.findAllStarting(starts)));
    // Reflection-built classes match on the simple-name prefix only, with no '$' handling.
    for (ClassDeclaration classDeclaration : RARELY_USED_LIST) {
      String simpleName = classDeclaration.getSimpleName();
      if (simpleName.startsWith(starts)) {
        result.add(classDeclaration);
      }
    }
    return result;
  }

  /**
   * Returns true when t is a subtype of s.
   */
  @Override
  public boolean isSubtype(@Nullable String t, @Nullable String s) {
    return isSubtype(t, s, 0);
  }

  private boolean isSubtype(String t, String s, int level) {
    // Depth cap: a supertype more than six steps above t is reported as not a supertype.
    if (level > 5) {
      return false;
    }
    // Every name, even one that cannot be resolved, counts as a subtype of java.lang.Object.
    if (s.equals("java.lang.Object")) {
      return true;
    }
    IClassDeclaration base = resolve(t);
    String className = base.getName();
    if (className != null && className.equals(s)) {
      return true;
    }
    String superClass = base.getSuperClass();
    // Recursion into java.lang.Object is skipped because the check above already covers s being
    // Object.
    if (superClass != null && (superClass.equals(s) || (!superClass.equals("java.lang.Object") && isSubtype(superClass, s, level + 1)))) {
      return true;
    }

    for (String superIface : base.getSuperInterfaces()) {
      if (superIface.equals(s) || isSubtype(superIface, s, level + 1)) {
        return true;
      }
    }
    return false;
  }

  /**
   * return bundle or null of not found
   *
   * @param bucket bucket name
   * @return the bundle, or null
   */
  protected ClassInformationBundle getBundle(String bucket) {
    // Uses containsKey rather than get because null is cached for missing buckets.
    if (bundles.containsKey(bucket)) {
      return bundles.get(bucket);
    }
    // The bucket "java" is read from the resource "/java.bndl".
    URL resource = BundleManager.class.getResource("/" + bucket + ".bndl");
    if (resource != null) {
      ClassInformationBundle bundle;
      try {
        bundle = new ClassInformationBundle(resource);
        bundle.bundle.setResolver(ReflectionBasedTemplateResolver.getInstance());
      } catch (IOException e) {
        // A bundle resource that exists but cannot be read throws and is not cached, so the next
        // call tries again.
        throw new IllegalStateException(e);
      }
      bundles.put(bucket, bundle);
      return bundle;
    }
    // to not repeat again and again
    bundles.put(bucket, null);
    return null;
  }

  protected ClassDeclaration doResolve(String name) {
    String bucket = getBucket(name);
    ClassInformationBundle bundle = getBundle(bucket);
    if (bundle == null) {
      return null;
    }
    ClassDeclaration decl = bundle.get(name);
    // The reflection fallback applies only to the java bucket; misses in other buckets return
    // null.
    if (decl == null && bucket.equals("java")) {
      return tryGetInfo(name);
    }
    return decl;
  }

  /**
   * Returns a reflection-built declaration for a class missing from the java bundle.
   * The result is cached, including null when the class cannot be loaded.
   *
   * @param name qualified class name
   * @return the declaration, or null
   */
  private static ClassDeclaration tryGetInfo(String name) {
    if (!RARELY_USED_CLASSES.containsKey(name)) {
      ClassDeclaration classDeclaration = tryGetRarelyClass(name);
      RARELY_USED_CLASSES.put(name, classDeclaration);
      return classDeclaration;
    }
    return RARELY_USED_CLASSES.get(name);
  }

  private static ClassDeclaration tryGetRarelyClass(String name) {
    try {
      Class<?> aClass = ClassUtil.forName(name);
      ReflectionBuilder builder = new ReflectionBuilder() {
        @Override
        protected int updateMethod(int mapped) {
          // add flag Modifier.STRICT to every method built here
          return super.updateMethod(mapped) | Modifier.STRICT;
        }
      };
      ClassDeclaration declaration = builder.processClass(new ClassWrapper.ReflectionClassWrapper(aClass));
      declaration.bundle.setResolver(new ClassReflectionBasedTemplateResolver(aClass));
      // Once added here, the class also appears in findAllLocal and addRare results.
      RARELY_USED_LIST.add(declaration);
      return declaration;
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Resolves the baseClass within the bundle and if not found, doesn't try anything else
   *
   * @param baseClass qualified class name
   * @return the declaration, or an {@link UnknownClass}
   */
  public static IClassDeclaration resolveBuildIn(@Nonnull String baseClass) {
    Objects.requireNonNull(baseClass);
    IClassDeclaration res = BUNDLE_MANAGER.doResolve(baseClass);
    if (res == null) {
      // unknown class for build-in packaging
      return new UnknownClass(baseClass);
    }
    return res;
  }

  /**
   * Return the bucket that would contain the base name
   *
   * @param baseName name of class
   * @return bucket name
   */
  public static String getBucket(@Nullable String baseName) {
    if (baseName == null) {
      throw new IllegalArgumentException();
    }
    // lower case it
    baseName = StringUtils.lowerCase(baseName);

    // find the first .
    int firstDot = baseName.indexOf('.');
    // Names are lower-cased first. "Java.util.List" gives "java", while "Foo" and ".Foo" give
    // "default"; null throws IllegalArgumentException.
    if (firstDot != -1) {
      String substring = baseName.substring(0, firstDot);
      if (substring.length() == 0) {
        substring = "default";
      }
      return substring;
    }
    return "default";
  }

  /**
   * Resolves the class with the given name
   * If unknown, {@link UnknownClass} instance is returned.
   *
   * @param baseClass class name, possibly with generic arguments
   * @return the declaration, or an {@link UnknownClass}
   */
  @Override
  public IClassDeclaration resolve(@Nonnull String baseClass) {
    Objects.requireNonNull(baseClass);
    IClassDeclaration res = doResolve(baseClass);
    if (res != null) {
      return res;
    }
    // A '<' at index 0 is ignored. "java.util.List<String>" falls back to the raw "java.util.List"
    // declaration, which carries no type arguments. Without a '>' after the '<', the result is an
    // UnknownClass for the full text.
    if (baseClass.indexOf('<', 1) > -1) {
      int prev = baseClass.indexOf("<");
      int end = baseClass.lastIndexOf(">");
      if (end > prev) {
        ClassDeclaration resolved = doResolve(baseClass.substring(0, prev));
        if (resolved != null) {
          return resolved;
        }
        return new UnknownClass(baseClass);
      }
    }
    return new UnknownClass(baseClass);
  }

  public Collection<MethodDeclaration> findAllReturning(@Nonnull IClassDeclaration classDeclaration) {
    Objects.requireNonNull(classDeclaration);
    return findAllReturning(classDeclaration.getName());
  }

  protected static Predicate<IClassDeclaration> classNameFilterPredicate(String starts) {
    return x -> {
      String simpleName = x.getSimpleName();
      if (simpleName.startsWith(starts)) {
        return true;
      }
      // Also matches after the first '$', so "Map$Entry" matches "Ent".
      int i = simpleName.indexOf('$');
      if (i != -1) {
        if (simpleName.startsWith(starts, i + 1)) {
          return true;
        }
      }
      return false;
    };
  }

  public final List<IClassDeclaration> findAllStarting(@Nonnull String starts) {
    Objects.requireNonNull(starts);
    // Prefixes shorter than four characters are cached per instance, and the cached list is shared
    // with callers. Longer prefixes filter the three-character list, e.g. "Strin" filters the list
    // cached for "Str".
    if (starts.length() < MAX_CLASS_NAME_PREFIX) {
      List<IClassDeclaration> result = classNameLRUCache.get(starts);
      if (result == null) {
        result = findAllLocal(starts);
        classNameLRUCache.put(starts, result);
      }
      return result;
    }
    return findAllStarting(starts.substring(0, MAX_CLASS_NAME_PREFIX - 1))
        .stream()
        .filter(classNameFilterPredicate(starts))
        .collect(Collectors.toList());
  }

  public Collection<IClassDeclaration> findAllSubTypes(@Nonnull IClassDeclaration base) {
    Objects.requireNonNull(base);
    String baseClassName = base.getName();

    // CACHED_CLASSES is static, so every instance shares these results.
    Collection<IClassDeclaration> result = CACHED_CLASSES.get(baseClassName);
    if (result == null) {
      ClassInformationBundle javaBundle = bundle("java");
      ClassInformationBundle javaxBundle = bundle("javax");
      // Nothing is cached on this path, so the lookup is retried once both bundles are present.
      if (javaBundle == null || javaxBundle == null) {
        // not ready
        return Collections.emptyList();
      }
      result = new ArrayList<>(javaBundle.findAllSubTypes(baseClassName));
      result.addAll(javaxBundle.findAllSubTypes(baseClassName));

      // The org bundle is searched only for org.w3c types.
      if (baseClassName.startsWith("org.w3c")) {
        ClassInformationBundle orgBundle = bundle("org");
        if (orgBundle != null) {
          result.addAll(orgBundle.findAllSubTypes(baseClassName));
        }
      }
      CACHED_CLASSES.put(baseClassName, result);
    }
    return CollectionUtils.emptyIfNull(result);
  }

  /**
   * return all subtypes (including sub of subs) in a collection
   * For user-defined, third-party or unknown classes only the class itself is returned.
   * Collecting stops once {@link #MAX_SUBTYPES} classes are gathered.
   *
   * @param target class that will collection sub classes of it
   * @return never null
   */
  public Collection<IClassDeclaration> findAllSubTypesRecursively(@Nonnull IClassDeclaration target) {
    Objects.requireNonNull(target);
    // Only the singleton takes this shortcut; other instances search the bundles even for user,
    // library or unknown classes.
    if (this == BUNDLE_MANAGER &&
        (target.isUserDefined() || target.isThirdPartyDefined() || (target instanceof UnknownClass))) {
      // those are not known to the manager
      return Collections.singletonList(target);
    }
    String name = target.getName();
    if (cachedSubClasses.containsKey(name)) {
      return cachedSubClasses.get(name);
    }
    // The result includes target itself and is cached per instance by class name.
    Set<IClassDeclaration> all = new HashSet<>();
    fillSubtypes(all, target);
    cachedSubClasses.put(name, all);
    return all;
  }

  private void fillSubtypes(Set<IClassDeclaration> base, IClassDeclaration classDeclaration) {
    // The size check runs before adding, so at most MAX_SUBTYPES classes are collected. Because
    // add returns false for a class already seen, cycles and repeated visits stop here.
    if (base.size() < MAX_SUBTYPES) {
      if (base.add(classDeclaration)) {
        findAllSubTypes(classDeclaration).forEach(declaration -> fillSubtypes(base, declaration));
      }
    }
  }

  /**
   * Returns {@code true} when {@code access} was changed since last time for corresponding declaration.
   *
   * @param access a method
   * @return {@code false} always
   */
  public boolean isStale(@Nonnull MethodDeclaration access) {
    return false;
  }

  /**
   * Returns {@code true} when {@code access} was changed since last time for corresponding declaration.
   *
   * @param access a field
   * @return {@code false} always
   */
  public boolean isStale(@Nullable FieldDeclaration access) {
    return false;
  }

  public AccessOptionCache getConstructorCache(boolean inParameters) {
    return inParameters ? constructorParameterCache : constructorBaseCache;
  }

  /**
   * Parses the file at the given path, reusing the last result while path and modification time are unchanged.
   *
   * @param currentPath the path of file
   * @return a local file data holder
   */
  public synchronized LocalFileData resolveLocalFile(@Nonnull String currentPath) {
    Objects.requireNonNull(currentPath);
    File f = new File(currentPath);
    // A missing file has lastModified 0, so its empty result is reused for that path until the
    // file appears.
    if (lastPath != null && lastPath.equals(currentPath) && f.lastModified() == lastModified) {
      return lastData;
    }
    {
      LocalFileData res = new LocalFileData();
      JavaParser parser = new JavaParser();
      try (BufferedReader reader = new BufferedReader(new FileReader(f, StandardCharsets.UTF_8))) {
        ParseResult<CompilationUnit> parse = parser.parse(reader);
        boolean isStop = false;
        for (Problem problem : parse.getProblems()) {
          // Any ParseException among the problems drops the unit, even when a partial tree exists;
          // other problems keep it.
          if (problem.getCause().isPresent() && problem.getCause().get() instanceof ParseException) {
            isStop = true;
          }
        }
        if (!isStop && parse.getResult().isPresent()) {
          CompilationUnit compilationUnit = parse.getResult().get();
          res.setUnit(compilationUnit);
        }
      } catch (FileNotFoundException ignored) {
        // a missing file yields empty data
      } catch (IOException e) {
        // Other read errors are only logged, and data without a unit is still cached below.
        LoggerFactory.getLogger(BundleManager.class).error("Error parsing " + currentPath, e);
      }
      lastData = res;
      lastPath = currentPath;
      lastModified = f.lastModified();
      return res;
    }
  }

  public String getLastPath() {
    return lastPath;
  }

  protected void setLastPath(String lastPath) {
    this.lastPath = lastPath;
  }

  public LocalFileData getLastData() {
    return lastData;
  }

  protected void setLastData(LocalFileData lastData) {
    this.lastData = lastData;
  }

  public long getLastModified() {
    return lastModified;
  }

  protected void setLastModified(long lastModified) {
    this.lastModified = lastModified;
  }
}
