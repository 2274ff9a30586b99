/*
 * Collects per-class, per-method call statistics from parsed projects and stores them in buckets
 * grouped by package prefix. processCallStat walks each project's units, types and method bodies
 * and passes every AST element to the subclass's processAST. That method calls consumeUse, which
 * builds a MethodUse and hands it to a collector's update. update finds or creates the Bucket,
 * ClassCallStatistics and MethodStatistics for the call and counts it. Buckets are cached in
 * perPackageMap and written as serialized files under rootPath by cleanup, which also empties the
 * cache. resolve reads statistics back, loading buckets from disk on demand and filling in the
 * transient names that serialization drops.
 */
package com.huawei.code.data.collection.services;

import com.google.gson.Gson;
import com.huawei.code.ast.usagedata.UsageDataService;
import com.huawei.code.complete.bundle.IClassCallStatistics;
import com.huawei.code.complete.context.ContextType;
import com.huawei.code.complete.context.ExecutableInvocationContext;
import com.huawei.code.complete.context.collectors.Types;
import com.huawei.code.complete.features.MethodUsageFeatures;
import com.huawei.code.complete.util.ClassUtil;
import com.huawei.code.complete.util.ObjectUtil;
import com.huawei.code.data.collection.Workspace;
import com.huawei.code.data.collection.partial.ast.ASTElement;
import com.huawei.code.data.collection.partial.ast.MethodDeclaration;
import com.huawei.code.data.collection.partial.ast.Project;
import com.huawei.code.data.collection.partial.ast.Scope;
import com.huawei.code.data.collection.partial.ast.TypeDeclaration;
import com.huawei.code.data.collection.partial.ast.UnitDeclaration;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.slf4j.LoggerFactory;

public abstract class AbstractCallStatistics implements IStatConsumer, Serializable {

  private static final long serialVersionUID = 759732577818414788L;

  /**
   * Directory that holds one serialized file per bucket, named after the bucket; groups and
   * readBucket both read from it.
   */
  @Nonnull
  private final File rootPath;
  /**
   * Progress counter shared by every instance and every thread; it is only changed while holding
   * the lock on the AbstractCallStatistics class object.
   */
  private static int count;

  /**
   * A failure to create rootPath is only logged, so construction still succeeds and later bucket
   * writes surface the error instead.
   */
  public AbstractCallStatistics(@Nonnull File rootPath, @Nullable Workspace workspace) {
    this.workspace = workspace;
    this.rootPath = Objects.requireNonNull(rootPath);

    try {
      FileUtils.forceMkdir(rootPath);
    } catch (IOException e) {
      LoggerFactory.getLogger(AbstractCallStatistics.class).error(e.getMessage(), e);
    }
  }

  /**
   * The ready file acts as a marker: if it exists, nothing is processed. Otherwise every workspace
   * project is fed into this instance first and the marker is created afterwards, so an exception
   * during processing leaves no marker. A failure to create the marker is rethrown as
   * IllegalStateException.
   */
  protected void init(Workspace workspace, File readyFile) {
    if (!readyFile.exists()) {
      processStat(workspace.getProjects());
      try {
        FileUtils.touch(readyFile);
      } catch (IOException e) {
        throw new IllegalStateException(e);
      }
    }
  }

  /**
   * Runs sequentially with this instance as the collector, so counts go into this object's own
   * buckets.
   */
  public void processStat(@NonNull List<Project> projects) {
    processCallStat(Objects.requireNonNull(projects), this, false);
  }

  public File getRootPath() { return rootPath; }

  /**
   * Accumulated counts for one method of one class; clazz and method are transient and are set by
   * resolve or ClassCallStatistics.get before oftenTypes or method() is used.
   */
  public static class MethodStatistics extends MethodUsageFeatures {

    private static final long serialVersionUID = 2;

    @SuppressFBWarnings(value = "SE_TRANSIENT_FIELD_NOT_RESTORED",
        justification = "Workis. Don't touch it.")
    public transient String clazz;


    @SuppressFBWarnings(value = "SE_TRANSIENT_FIELD_NOT_RESTORED",
        justification = "Workis. Don't touch it.")
    public transient String method;
    public Map<String, Integer> argTypes = new HashMap<>();
    public Map<String, Integer> resultType = new HashMap<>();

    /**
     * Keys have the form "argumentName:index", built in update.
     */
    protected Map<String, Integer> argNames = new HashMap<>();
    protected Map<String, Integer> resultName = new HashMap<>();

    /**
     * Per-index cache for getArgTypes; transient fields come back null after deserialization,
     * which is why getArgTypes checks for null before using it.
     */
    @SuppressFBWarnings(value = "SE_TRANSIENT_FIELD_NOT_RESTORED",
          justification = "Workis. Don't touch it.")
    transient Map<Integer, Set<String>> argsTypesC = new HashMap<>();

    @SuppressFBWarnings(value = "SE_TRANSIENT_FIELD_NOT_RESTORED",
          justification = "Workis. Don't touch it.")
    protected transient Set<String> oftenTypes;

    // class name -> (method name -> return type names); null value when the class cannot be loaded
    private static final Map<String, Map<String, Set<String>>> CLAZZ_MAP = new HashMap<>();

    @Override
    public String method() {
      return method;
    }
    /**
     * Computed once per instance and cached. For JDK classes it first adds the reflective return
     * types of every public method with this name, then adds result types recorded by update,
     * skipping void.
     */
    @Override
    public Set<String> oftenTypes() {
      if (oftenTypes == null) {
        oftenTypes = new LinkedHashSet<>();
        if (Types.isJDKType(clazz)) {
          // The lock keeps concurrent callers from loading the same class twice and from reading a
          // half-filled entry.
          synchronized (CLAZZ_MAP) {
            if (!CLAZZ_MAP.containsKey(clazz)) {
              updateClassMap();
            }
            Map<String, Set<String>> methodReturnTypes = CLAZZ_MAP.get(clazz);
            if (methodReturnTypes != null) {
              oftenTypes.addAll(CollectionUtils.emptyIfNull(methodReturnTypes.get(method)));
            }
          }
        }
        for (Map.Entry<String, Integer> entry : resultType.entrySet()) {
          if (entry.getKey().equals("void")) {
            continue;
          }
          if (entry.getValue() > 0.05) {
            oftenTypes.add(entry.getKey());
          }
        }
      }
      return oftenTypes;
    }

    /**
     * The empty map is stored before it is filled, and a failure replaces it with null.
     * containsKey is then true either way, so a class that cannot be loaded is never retried.
     * Overloads with the same name merge their return types into one set.
     */
    private void updateClassMap() {
      try {
        Map<String, Set<String>> methodReturnTypes = new HashMap<>();
        CLAZZ_MAP.put(clazz, methodReturnTypes);
        Arrays.stream(ClassUtil.forName(clazz).getMethods()).forEach(method -> {
          Set<String> strings = methodReturnTypes.computeIfAbsent(
              method.getName(), k -> new HashSet<>());
          strings.add(method.getReturnType().getName());
        });
      } catch (Throwable e) {
        CLAZZ_MAP.put(clazz, null);
      }
    }

    /**
     * Argument names and types are counted per position. For example, names ["x","y"] with types
     * ["int","String"] add the keys "x:0", "y:1", "int:0" and "String:1". argTypes must be at
     * least as long as argNames, or indexing it fails.
     */
    protected void update(MethodUse methodUse) {
      callCount++;
      int num = 0;
      for (String s : methodUse.argNames) {
        String key = s + ":" + num;
        int cnt = argNames.getOrDefault(key, 0);
        argNames.put(key, ++cnt);

        key = methodUse.argTypes[num] + ":" + num;
        cnt = argTypes.getOrDefault(key, 0);
        argTypes.put(key, ++cnt);
        num++;
      }

      if (methodUse.isInNestedCall()) {
        nestedCount++;
      }

      if (methodUse.getResultName() != null) {
        int count = resultName.getOrDefault(methodUse.getResultName(), 0);
        resultName.put(methodUse.getResultName(), ++count);
      }

      if (methodUse.getResultType() != null) {
        int count = resultType.getOrDefault(methodUse.getResultType(), 0);
        resultType.put(methodUse.getResultType(), ++count);
      }

      if (methodUse.isRepeat) {
        repeatCount++;
      }

      if (methodUse.isInReturnStatement()) {
        inReturn++;
      }

      // A first invocation on this receiver counts toward both firstCount and methodCount.
      if (methodUse.isFirstInvocationOnThisBaseInTheMethod()) {
        firstCount++;
        methodCount++;
      }

      if (methodUse.isInFinallyBlock()) {
        finallyCount++;
      }

      if (methodUse.isInConstructorDeclaration()) {
        constructorCount++;
      }

      if (methodUse.isAsRightSideOfAssignment()) {
        rightAssignSide++;
      }

      if (methodUse.isInBooleanCondition()) {
        boolCount++;
      }

      // calls with four or more arguments share the last slot
      int len = methodUse.argNames.length;
      if (len > 4) {
        len = 4;
      }

      argsCount[len]++;
    }

    /**
     * True when strictly more than half of all recorded calls had no arguments. For example,
     * argsCount {3,1,1,0,0} gives a total of 5, and 3*2=6 > 5, so the result is true.
     */
    public boolean is0Arg() {
      int total = 0;
      for (int j : argsCount) {
        total += j;
      }

      return argsCount[0] * 2 > total;
    }

    /**
     * Same majority test as is0Arg, applied to one-argument calls.
     */
    public boolean is1Arg() {
      int total = 0;
      for (int j : argsCount) {
        total += j;
      }

      return argsCount[1] * 2 > total;
    }

    /**
     * The result is computed once per index and then served from argsTypesC.
     */
    @Override
    public Set<String> getArgTypes(int i) {

      if (argsTypesC == null) {
        argsTypesC = new HashMap<>();
      }

      if (argsTypesC.containsKey(i)) {
        return argsTypesC.get(i);
      }

      // The total covers all argument positions, not only index i. For example, with
      // "String:0"=19, "int:0"=1 and "int:1"=20 the total is 40. For i=0, String passes (19*20=380
      // > 40) and int fails (1*20=20, which is not > 40).
      int total = argTypes.values().stream().mapToInt(integer -> integer).sum();

      // keys are "type:argumentIndex"; keep types used in more than 5% of all recorded arguments
      HashSet<String> types = new HashSet<>();
      for (Map.Entry<String, Integer> entry : argTypes.entrySet()) {
        int colonIndex = entry.getKey().indexOf(':');
        String indexText = entry.getKey().substring(colonIndex + 1);
        int num = Integer.parseInt(indexText);

        if (num == i && entry.getValue() * 20 >  total) {
          types.add(entry.getKey().substring(0, colonIndex));
        }
      }
      argsTypesC.put(i, types);
      return types;
    }

    public Map<String, Integer> getArgumentNames() { return argNames; }
  }

  /**
   * Maps method names to their statistics for one class, kept in the order they were first
   * recorded.
   */
  public static class ClassCallStatistics implements Serializable, IClassCallStatistics {
    private static final long serialVersionUID = 2L;
    public Map<String, MethodStatistics> calls = new LinkedHashMap<>();

    @SuppressFBWarnings(value = "SE_TRANSIENT_FIELD_NOT_RESTORED",
        justification = "Workis. Don't touch it.")
    transient List<String> options;

    @SuppressFBWarnings(value = "SE_TRANSIENT_FIELD_NOT_RESTORED",
        justification = "Workis. Don't touch it.")
    protected transient String clazz;

    /**
     * The list is built once and cached in options. Sorting by negated callCount orders methods by
     * descending count, and the stable sort keeps insertion order among ties.
     */
    @Override
    public List<String> names() {

      if (options != null) {
        return options;
      }

      // the 30 most frequently called methods
      options = calls
          .entrySet()
          .stream()
          .sorted(Comparator.comparing(x -> -x.getValue().callCount))
          .limit(MAX_METHOD_COUNT_IN_NAMES)
          .map(Map.Entry::getKey)
          .collect(Collectors.toList());

      return options;
    }

    public Set<Map.Entry<String, MethodStatistics>> entrySet() { return calls.entrySet(); }

    /**
     * Fills in the transient class and method names on the returned object, because oftenTypes and
     * method() depend on them.
     */
    @Override
    public MethodStatistics get(@Nullable String methodSignature) {
      MethodStatistics methodStatistics = calls.get(methodSignature);

      if (methodStatistics == null) {
        return null;
      }

      methodStatistics.clazz = clazz;
      methodStatistics.method = methodSignature;
      return methodStatistics;
    }
  }

  /**
   * Unit of persistence: every class whose name maps to the same bucket name is stored together in
   * one file.
   */
  public static class Bucket implements Serializable {
    private static final Gson GSON = new Gson();
    private static final long serialVersionUID = 2L;
    protected Map<String, ClassCallStatistics> classStats = new HashMap<>();

    /**
     * Marks buckets that cleanup must write back to disk.
     */
    boolean modified;
    protected String baseName;

    public Map<String, ClassCallStatistics> values() {
      return classStats;
    }

    /**
     * Gson skips transient fields, so the JSON holds only classStats, modified and baseName along
     * with their nested serializable counts. An IOException is reported and then rethrown as an
     * unchecked exception.
     */
    public void dumpToJSON(@Nonnull File ws) {
      Objects.requireNonNull(ws);
      try (PrintWriter writer = new PrintWriter(new FileWriter(ws))) {
        writer.print(GSON.toJson(this));
      } catch (IOException e) {
        UsageDataService.reportError(e);
        throw new IllegalStateException();
      }
    }
  }

  private final Map<String, Bucket> perPackageMap = new HashMap<>();
  private final Workspace workspace;

  /**
   * Synchronized because processCallStat may run projects in parallel while all of them share
   * perPackageMap and the bucket maps. Class and method entries are created on first use, and the
   * bucket is flagged so the next cleanup saves it.
   */
  @Override
  public synchronized void update(@Nonnull MethodUse methodUse) {
    Objects.requireNonNull(methodUse);
    String baseName = methodUse.getBaseType();
    String methodName = methodUse.methodName;

    Bucket bucket = getBucketFromName(baseName);
    ClassCallStatistics classStats = bucket.classStats.get(baseName);

    if (classStats == null) {
      classStats = new ClassCallStatistics();
      bucket.classStats.put(baseName, classStats);
    }

    MethodStatistics statistics = classStats.calls.get(methodName);

    if (statistics == null) {
      statistics = new MethodStatistics();
      classStats.calls.put(methodName, statistics);
    }

    statistics.update(methodUse);
    bucket.modified = true;
  }

  public Bucket getBucketFromName(@Nonnull String baseName) {
    String bucketName = getBucket(Objects.requireNonNull(baseName));
    return getBucketByBucketName(bucketName);
  }

  /**
   * Memoizes buckets by name; on a miss the bucket is read from its file or freshly created.
   */
  public Bucket getBucketByBucketName(@Nonnull String bucketName) {

    Bucket result;
    if (perPackageMap.containsKey(Objects.requireNonNull(bucketName))) {
      result = perPackageMap.get(bucketName);
    } else {
      result = readBucket(bucketName);
      perPackageMap.put(bucketName, result);
    }
    return result;
  }

  /**
   * Returns the names of the bucket files under rootPath. It is empty when listFiles returns null,
   * which happens when rootPath is not a readable directory.
   */
  public Collection<String> groups() {
    ArrayList<String> result = new ArrayList<>();
    File[] files = Optional
        .ofNullable(getRootPath().listFiles())
        .orElse(ArrayUtils.toArray(new File[0]));
    for (File file : files) {
      result.add(file.getName());
    }
    return result;
  }

  /**
   * Returns null when either the class or the method has no statistics. Otherwise it sets the
   * transient names dropped by serialization.
   */
  public MethodStatistics resolve(@Nonnull String baseName, @Nonnull String methodName) {
    Objects.requireNonNull(baseName);
    Objects.requireNonNull(methodName);
    Bucket bucket = getBucketFromName(baseName);
    ClassCallStatistics classStats = bucket.classStats.get(baseName);

    if (classStats != null) {
      classStats.clazz = baseName;
      MethodStatistics statistics = classStats.calls.get(methodName);
      if (statistics != null) {
        statistics.clazz = baseName;
        statistics.method = methodName;
      }
      return statistics;
    }

    return null;
  }

  public ClassCallStatistics resolve(@Nonnull String baseName) {
    Objects.requireNonNull(baseName);
    Bucket bucket = getBucketFromName(baseName);
    ClassCallStatistics classStats = bucket.classStats.get(baseName);
    if (classStats != null) {
      classStats.clazz = baseName;
    }
    return classStats;
  }

  /**
   * A bucket without a file starts out modified, so the first cleanup writes it even if it is
   * still empty.
   */
  private Bucket readBucket(String bucketName) {
    File file = new File(getRootPath(), bucketName);
    if (file.exists()) {
      return (Bucket) ObjectUtil.loadFromFileQuietly(file);
    }
    Bucket bucket = new Bucket();
    bucket.modified = true;
    bucket.baseName = bucketName;
    perPackageMap.put(bucketName, bucket);
    return bucket;
  }

  /**
   * After saving modified buckets the cache is emptied, so later lookups reload buckets from disk;
   * this bounds memory during long runs.
   */
  @Override
  public synchronized void cleanup() {
    for (Bucket b : perPackageMap.values()) {
      if (b.modified) {
        writeBucket(b);
      }
    }

    perPackageMap.clear();
  }

  public void process(@Nonnull IStatConsumer datas) {
    Objects.requireNonNull(datas);
    processCallStat(workspace.getProjects(), datas, false);
  }

  /**
   * Projects are skipped when the collector declines them in startProject or when their name
   * begins with a dot. A final cleanup flushes whatever the periodic flushes left behind.
   */
  public void processCallStat(@Nonnull List<Project> objects,
                              @Nonnull IStatConsumer collector, boolean parallel) {

    Objects.requireNonNull(objects);
    Objects.requireNonNull(collector);
    try (Stream<Project> stream = parallel ? objects.parallelStream() : objects.stream()) {
      stream.forEach(
          project -> {
            if (!collector.startProject(project)) {
              return;
            }

            if (project.name().startsWith(".")) {
              return;
            }

            handleUnitDeclaration(project, collector);
            // flush collected statistics every 300 projects
            synchronized (AbstractCallStatistics.class) {
              // count starts at 0, so the first flush happens right after the first processed
              // project, then after every 300th project; count is shared across all instances.
              if (AbstractCallStatistics.count % 300 == 0) {
                collector.cleanup();
              }

              AbstractCallStatistics.count++;
              System.out.println(count);
            }
          }
      );
    }

    collector.cleanup();
  }

  /**
   * One Scope is created per type and is retargeted to each method in turn. scope.update runs
   * before processAST so the subclass sees the scope as it stands at that element.
   */
  private void handleUnitDeclaration(Project project, IStatConsumer collector) {
    for (UnitDeclaration unitDeclaration : project.bundle().getUnits()) {
      for (TypeDeclaration type : unitDeclaration.getDeclaredTypes()) {
        Scope scope = new Scope(type);
        for (MethodDeclaration method : type.getMethods()) {
          ASTElement[] apis = method.body();
          scope.setMethod(method);
          boolean inConstructor = method.isConstructor();
          Arrays.stream(apis).forEach(
              api -> {
                scope.update(api);
                processAST(collector, scope, inConstructor, api);
              });
        }
      }
    }
  }

  protected abstract void processAST(IStatConsumer collector, Scope scope, boolean inConstructor, ASTElement api);

  private void writeBucket(Bucket bucket) {
    try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
      try (ObjectOutputStream oos = new ObjectOutputStream(baos)) {
        oos.writeObject(bucket);
        Files.write(new File(getRootPath(), bucket.baseName).toPath(), baos.toByteArray());
      }
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  // bucket name is the first two segments of the qualified type name, or "default"
  private String getBucket(String baseName) {
    int firstDot = baseName.indexOf('.');
    if (firstDot != -1) {
      int secondDot = baseName.indexOf('.', firstDot + 1);
      if (secondDot != -1) {
        return baseName.substring(0, secondDot);
      }

      String substring = baseName.substring(0, firstDot);
      if (substring.length() == 0) {
        substring = "default";
      }

      return substring;
    }

    return "default";
  }

  /**
   * Translates one call site into a MethodUse, recording its arguments, receiver, assignment
   * target and a set of syntactic context flags. The builder's result is cast to MethodUse before
   * it is passed to the collector.
   */
  static void consumeUse(IStatConsumer collector, Scope scope, boolean inConstructor, ASTElement ast, String name, String baseType, boolean first, boolean isRep) {
    String[] argNames = ast.getArguments();
    String[] argTypes = ast.resolveArgumentTypes();
    String targetType = ast.resolveTargetType();
    if (targetType != null) {
      targetType = targetType.intern();
    }

    EnumSet<ContextType> contexts = EnumSet.noneOf(ContextType.class);
    if (ast.isInFinally()) {
      contexts.add(ContextType.IS_IN_FINALLY);
    }
    if (ast.isNestedCall()) {
      contexts.add(ContextType.IS_IN_NESTED_CALL);
    }
    if (ast.isInAssign()) {
      contexts.add(ContextType.IS_AS_RIGHT_SIDE_OF_ASSIGN);
    }
    if (ast.isInCondition()) {
      contexts.add(ContextType.IS_IN_BOOLEAN_CONDITION);
    }
    if (first) {
      contexts.add(ContextType.IS_FIRST_INVOCATION);
    }
    if (inConstructor) {
      contexts.add(ContextType.IS_IN_CONSTRUCTOR);
    }
    if (ast.inReturn()) {
      contexts.add(ContextType.IS_IN_RETURN);
    }

    String target = ast.getTarget();

    // an indexed array target yields the element type
    if (StringUtils.endsWith(targetType, "[]") && StringUtils.contains(target, "[")) {
      targetType = StringUtils.removeEnd(targetType, "[]");
    }

    ExecutableInvocationContext use = MethodUse
        .builder()
        .withMethodName(name)
        .withArgNames(argNames)
        .withArgTypes(argTypes)
        .withRepeat(isRep)
        .withBaseName(ast.scope())
        .withBaseType(baseType)
        .withResultType(targetType)
        .withResultName(target)
        .withContext(contexts)
        .withScope(scope)
        .create();

    collector.update((MethodUse) use);
  }
}
