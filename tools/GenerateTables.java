/*
 * Makes the table resources the server reads from the classpath root:
 * - empty-but-valid serialized tables (argv.dat, b2.dat, bean_constraints.dat, generics.dat, constants.dat,
 *   repeatability.dat, correctCycleMap.ser, wrongCycleMap.ser), well_known_methods_semantic.dat (int 0) and an
 *   empty withWithout.txt;
 * - prefix-rolemap.txt from the single-word SemanticMethodRole values, an empty name-rolemap.txt, and the
 *   neutral SemanticRolesStorage (every role pair counted once) as prod_consumer_rolemap.obj and rolemapp.obj;
 * - from a Java source corpus parsed with JavaParser: ex_call/assign/cond_hashes.dat keyed by the project's
 *   HashesStorage.role, and vn.dt, names.csv, names_by_types.csv from declared names (plus JDK java.base names
 *   by reflection), split into words by BasicWordExtractor and StringUtils as their loaders split them.
 *
 * Run from the project root with the output directory FIRST on the classpath, so that MethodRoles (used by
 * HashesStorage.role) reads the role maps written here:
 *   java -cp src/main/resources:target/classes:$(cat target/cp.txt) tools/GenerateTables.java \
 *       src/main/java src/main/resources
 * More than one corpus directory may be given; the last argument is the output directory.
 */

import com.github.javaparser.JavaParser;
import com.github.javaparser.ParserConfiguration;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.body.FieldDeclaration;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.body.Parameter;
import com.github.javaparser.ast.body.VariableDeclarator;
import com.github.javaparser.ast.expr.AssignExpr;
import com.github.javaparser.ast.expr.BinaryExpr;
import com.github.javaparser.ast.expr.ConditionalExpr;
import com.github.javaparser.ast.expr.Expression;
import com.github.javaparser.ast.expr.MethodCallExpr;
import com.github.javaparser.ast.expr.ObjectCreationExpr;
import com.github.javaparser.ast.expr.UnaryExpr;
import com.github.javaparser.ast.stmt.DoStmt;
import com.github.javaparser.ast.stmt.IfStmt;
import com.github.javaparser.ast.stmt.WhileStmt;
import com.github.javaparser.ast.type.Type;
import com.huawei.code.complete.bundle.BeanConstraints;
import com.huawei.code.complete.features.roles.HashesStorage;
import com.huawei.code.complete.features.roles.MethodRoles;
import com.huawei.code.complete.features.roles.SemanticMethodRole;
import com.huawei.code.complete.features.roles.SemanticRolesStorage;
import com.huawei.code.complete.util.ObjectUtil;
import com.huawei.code.complete.util.TypeNameUtil;
import com.huawei.code.data.collection.StringIntStat;
import com.huawei.code.data.naming.NameWordData;
import com.huawei.code.words.BasicWordExtractor;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.module.ModuleDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.IntFunction;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

/**
 * One instance collects every count during the run, and main drives it in a fixed order: fixed
 * tables and role maps first, then each corpus directory and java.base add to the same maps, and
 * only then are the text tables written. All maps are TreeMaps, so together with the stable sort
 * in byCount, entries with equal counts come out in key order.
 */
public class GenerateTables {
    /** Text tables are cut at the smallest count threshold that keeps them under this size. */
    private static final int TEXT_LIMIT = 200_000;
    /**
     * Floor for the probabilities in the ex_*_hashes.dat tables: a key seen once among 200,000
     * expressions (5e-6) is written as 1e-5.
     */
    private static final double MIN_PROBABILITY = 1e-5;

    private final File out;
    private final Map<String, Map<String, Integer>> hashes = new TreeMap<>();   // table -> role hash -> count
    private final Map<String, Map<String, Integer>> varNames = new TreeMap<>(); // "Type:k" -> name -> count
    private final Map<String, NameWordData> words = new TreeMap<>();
    private final Map<String, Map<String, Integer>> typeWords = new TreeMap<>(); // last type word -> word -> count

    /** Reaches the project's protected role-hash function. */
    private static class Roles extends HashesStorage {
        /**
         * Parentheses are peeled first, so "(a.b())" and "a.b()" count under one key; hash skips a
         * null result.
         */
        static String of(Expression expression) {
            while (expression.isEnclosedExpr()) {
                expression = expression.asEnclosedExpr().getInner();
            }
            return role(expression);
        }
    }

    private GenerateTables(File out) {
        this.out = out;
    }

    /**
     * writeRoleMaps has to run before any scanCorpus, because expression keys are computed through
     * MethodRoles and that step stops the run unless MethodRoles reads the role map just written.
     */
    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: GenerateTables <corpus dir>... <resources dir>");
            System.exit(2);
        }
        GenerateTables tables = new GenerateTables(new File(args[args.length - 1]));
        tables.out.mkdirs();
        tables.writeFixed();
        tables.writeRoleMaps();
        for (String dir : Arrays.asList(args).subList(0, args.length - 1)) {
            tables.scanCorpus(Path.of(dir));
        }
        tables.scanJdk();
        tables.writeHashes();
        tables.writeNames();
    }

    /** Tables shipped empty-but-valid (no corpus data for them) and the neutral role storages. */
    private void writeFixed() throws Exception {
        save(new HashMap<String, Map<Integer, Object>>(), "argv.dat");
        save(new HashMap<String, Map<String, Integer>>(), "b2.dat");
        // The constructor is fetched as declared and made accessible, so this works whether or not
        // the no-argument constructor is public.
        var constructor = BeanConstraints.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        save(constructor.newInstance(), "bean_constraints.dat");
        save(new HashSet<String>(), "generics.dat");
        save(new HashMap<String, Integer>(), "constants.dat");
        save(new StringIntStat(), "repeatability.dat");
        save(new HashMap<Object, Integer>(), "correctCycleMap.ser");
        save(new HashMap<Object, Integer>(), "wrongCycleMap.ser");
        // Every ordered pair of roles, a role with itself included, is counted exactly once, so no
        // pair is favoured; the same storage object is saved under both names.
        SemanticRolesStorage storage = new SemanticRolesStorage();
        for (SemanticMethodRole outer : SemanticMethodRole.values()) {
            Map<SemanticMethodRole, Integer> inner = storage.roleMap.computeIfAbsent(outer, x -> new HashMap<>());
            for (SemanticMethodRole role : SemanticMethodRole.values()) {
                inner.put(role, 1);
            }
        }
        save(storage, "prod_consumer_rolemap.obj");
        save(storage, "rolemapp.obj");
        try (DataOutputStream data = new DataOutputStream(new FileOutputStream(new File(out, "well_known_methods_semantic.dat")))) {
            data.writeInt(0);
        }
        write("withWithout.txt", List.of());
    }

    /** Method-name roles: each single-word role (those before UNC; the rest name expression kinds) is its own prefix. */
    private void writeRoleMaps() throws Exception {
        // Only roles before UNC without an underscore are kept, each as "lowercase : NAME", e.g.
        // GET becomes "get : GET".
        List<String> lines = Arrays.stream(SemanticMethodRole.values())
                .filter(role -> role.ordinal() < SemanticMethodRole.UNC.ordinal() && role.name().indexOf('_') < 0)
                .map(role -> StringUtils.lowerCase(role.name()) + " : " + role.name())
                .collect(Collectors.toList());
        write("prefix-rolemap.txt", lines);
        write("name-rolemap.txt", List.of());
        // getResource finds the first prefix-rolemap.txt on the classpath; if that is not the file
        // just written, the run stops before any corpus is scanned.
        URL used = MethodRoles.class.getResource("/prefix-rolemap.txt");
        if (used == null || !used.toURI().equals(new File(out, "prefix-rolemap.txt").getAbsoluteFile().toURI())) {
            throw new IllegalStateException("MethodRoles reads " + used + ": put " + out + " first on the classpath");
        }
        // With "get : GET" in effect, "getName" must map to GET, which proves the map is actually
        // used.
        if (MethodRoles.role("getName", 0) != SemanticMethodRole.GET) {
            throw new IllegalStateException("role maps not in effect");
        }
    }

    private void scanCorpus(Path root) throws IOException {
        JavaParser parser = new JavaParser(new ParserConfiguration()
                .setLanguageLevel(ParserConfiguration.LanguageLevel.JAVA_17));
        List<Path> files;
        try (Stream<Path> walk = Files.walk(root)) {
            files = walk.filter(p -> p.toString().endsWith(".java")).sorted().collect(Collectors.toList());
        }
        int failed = 0;
        for (Path file : files) {
            // A file counts as failed only when no compilation unit comes back; failures are
            // tallied and skipped.
            CompilationUnit unit = parser.parse(file).getResult().orElse(null);
            if (unit == null) {
                failed++;
                continue;
            }
            scanExpressions(unit);
            scanNames(unit);
        }
        System.out.println(root + ": " + files.size() + " files, " + failed + " not parsed");
    }

    /** call: every call and creation; assign: initializers and assigned values; cond: conditions and their logical operands. */
    private void scanExpressions(CompilationUnit unit) {
        // findAll searches the whole tree, so nested expressions are counted on their own and one
        // expression can land in several tables: "if (!list.isEmpty())" counts list.isEmpty()
        // under call, the whole condition under cond, and list.isEmpty() again under cond as the
        // operand of "!".
        unit.findAll(MethodCallExpr.class).forEach(e -> hash("call", e));
        unit.findAll(ObjectCreationExpr.class).forEach(e -> hash("call", e));
        unit.findAll(VariableDeclarator.class).forEach(v -> v.getInitializer().ifPresent(e -> hash("assign", e)));
        unit.findAll(AssignExpr.class).forEach(a -> hash("assign", a.getValue()));
        unit.findAll(IfStmt.class).forEach(s -> hash("cond", s.getCondition()));
        unit.findAll(WhileStmt.class).forEach(s -> hash("cond", s.getCondition()));
        unit.findAll(DoStmt.class).forEach(s -> hash("cond", s.getCondition()));
        unit.findAll(ConditionalExpr.class).forEach(c -> hash("cond", c.getCondition()));
        unit.findAll(UnaryExpr.class, u -> u.getOperator() == UnaryExpr.Operator.LOGICAL_COMPLEMENT)
                .forEach(u -> hash("cond", u.getExpression()));
        // In "a && b && c" the left operand is itself an && node, so a and b are counted once more
        // as its operands.
        unit.findAll(BinaryExpr.class, b -> b.getOperator() == BinaryExpr.Operator.AND
                || b.getOperator() == BinaryExpr.Operator.OR).forEach(b -> {
            hash("cond", b.getLeft());
            hash("cond", b.getRight());
        });
    }

    private void hash(String table, Expression expression) {
        String key = Roles.of(expression);
        if (key != null) {
            count(hashes.computeIfAbsent(table, x -> new TreeMap<>()), key);
        }
    }

    private void scanNames(CompilationUnit unit) {
        // VariableDeclarator covers fields, local variables and other declared variables, so all
        // of them feed vn.dt; only those whose parent is a FieldDeclaration also count as field
        // names.
        for (VariableDeclarator variable : unit.findAll(VariableDeclarator.class)) {
            varName(simpleName(variable.getType()), variable.getNameAsString());
            boolean field = variable.getParentNode().filter(FieldDeclaration.class::isInstance).isPresent();
            if (field) {
                memberName(variable.getNameAsString(), false, null);
            }
        }
        for (Parameter parameter : unit.findAll(Parameter.class)) {
            // Lambda parameters written without a type have an unknown type and are skipped;
            // "String... args" is keyed as "String[]", like an array.
            if (!parameter.getType().isUnknownType()) {
                String type = simpleName(parameter.getType());
                varName(parameter.isVarArgs() ? type + "[]" : type, parameter.getNameAsString());
            }
        }
        for (MethodDeclaration method : unit.findAll(MethodDeclaration.class)) {
            // The result type goes in as source text, generics included; constructors are not
            // MethodDeclarations and add nothing.
            memberName(method.getNameAsString(), true, method.getType().asString());
        }
    }

    /** The JDK's own member names: declared fields and methods of the public classes of java.base's exported packages. */
    private void scanJdk() throws IOException {
        // java.base is read through the jrt file system; only packages exported to every module
        // are listed, sorted, with their class files.
        Module base = Object.class.getModule();
        Path modules = FileSystems.getFileSystem(URI.create("jrt:/")).getPath("modules", base.getName());
        List<String> packages = base.getDescriptor().exports().stream().filter(e -> !e.isQualified())
                .map(ModuleDescriptor.Exports::source).sorted().collect(Collectors.toList());
        int classes = 0;
        for (String pkg : packages) {
            try (Stream<Path> list = Files.list(modules.resolve(pkg.replace('.', '/')))) {
                for (Path path : list.sorted().collect(Collectors.toList())) {
                    String file = path.getFileName().toString();
                    if (!file.endsWith(".class") || file.equals("module-info.class") || file.equals("package-info.class")) {
                        continue;
                    }
                    Class<?> clazz;
                    try {
                        // initialize=false with the bootstrap loader (null) loads the class
                        // without running its static initializer; classes that fail to load are
                        // skipped, and dropping six characters removes ".class".
                        clazz = Class.forName(pkg + "." + file.substring(0, file.length() - 6), false, null);
                    } catch (ClassNotFoundException | LinkageError e) {
                        continue;
                    }
                    // Nested classes are separate Outer$Inner files and pass this check when
                    // public; anonymous and synthetic ones do not.
                    if (!Modifier.isPublic(clazz.getModifiers()) || clazz.isAnonymousClass() || clazz.isSynthetic()) {
                        continue;
                    }
                    classes++;
                    for (Field field : clazz.getDeclaredFields()) {
                        if (!field.isSynthetic()) {
                            // getSimpleName has the same shape as simpleName, e.g. "byte[]", so
                            // JDK fields land under the same vn.dt keys as corpus variables.
                            varName(field.getType().getSimpleName(), field.getName());
                            memberName(field.getName(), false, null);
                        }
                    }
                    for (Method method : clazz.getDeclaredMethods()) {
                        if (!method.isSynthetic() && !method.isBridge()) {
                            // Here the result type is a binary name such as "java.lang.String" or
                            // "void", not source text as for corpus methods.
                            memberName(method.getName(), true, method.getReturnType().getTypeName());
                        }
                    }
                }
            }
        }
        System.out.println("java.base: " + classes + " public classes");
    }

    /** Erased simple type name as VarNamesInfo looks it up, e.g. "Map<K, V>" gives "Map", "a.B[]" gives "B[]". */
    private static String simpleName(Type type) {
        // Arrays recurse on the component, so "int[][]" stays "int[][]" and "a.B[]" gives "B[]";
        // primitives and var fall through to their source text.
        if (type.isArrayType()) {
            return simpleName(type.asArrayType().getComponentType()) + "[]";
        }
        if (type.isClassOrInterfaceType()) {
            return type.asClassOrInterfaceType().getNameAsString();
        }
        return type.asString();
    }

    /**
     * vn.dt keys "Type:k" as VarNamesInfo.compute does: k words of the name already typed, the next one
     * being completed; k = 0 offers the whole name, k > 0 the k-th word.
     */
    private void varName(String type, String name) {
        // Skipped: inferred "var" types, names with any non-alphanumeric character such as "_" or
        // "$", and names not starting lower-case, such as constants.
        if (type.equals("var") || !StringUtils.isAlphanumeric(name) || !Character.isLowerCase(name.charAt(0))) {
            return;
        }
        List<String> nameWords = new ArrayList<>(BasicWordExtractor.getWords(name, false, false));
        // A name split into n words counts n keys: "Type:0" gets the whole name and "Type:k" the
        // k-th word; if "userName" of type String splits into user, name, String:0 counts
        // "userName" and String:1 counts "name", and the first word alone is never counted.
        for (int k = 0; k < nameWords.size(); k++) {
            count(varNames.computeIfAbsent(type + ":" + k, x -> new TreeMap<>()), k == 0 ? name : nameWords.get(k));
        }
    }

    /** names.csv word statistics and, for methods, names_by_types.csv keyed as MemberNameSuggester.getLastTypeWord. */
    private void memberName(String name, boolean method, String resultType) {
        if (name.indexOf('$') >= 0) {
            return;
        }
        // Splitting on case changes and dropping non-letter parts turns "getHTTPResponse2" into
        // get, http, response.
        List<String> parts = Arrays.stream(StringUtils.splitByCharacterTypeCamelCase(name))
                .filter(StringUtils::isAlpha).map(StringUtils::lowerCase).collect(Collectors.toList());
        String typeWord = null;
        if (method) {
            String[] typeParts = StringUtils.splitByCharacterTypeCamelCase(
                    TypeNameUtil.shorten(TypeNameUtil.withoutGenerics(resultType)));
            // Method words are also filed under the last camel-case part of the shortened,
            // generics-free result type, lower-cased; an empty split gives "" and the type table
            // is skipped.
            typeWord = typeParts.length > 0 ? StringUtils.lowerCase(typeParts[typeParts.length - 1]) : "";
        }
        for (int i = 0; i < parts.size(); i++) {
            NameWordData data = words.computeIfAbsent(parts.get(i), NameWordData::new);
            // Field names raise only the field count; first, last and type counts come from method
            // names, and a one-word method name counts as both first and last.
            if (!method) {
                data.incField();
                continue;
            }
            data.incMethod();
            if (i == 0) {
                data.incFirst();
            }
            if (i == parts.size() - 1) {
                data.incLast();
            }
            if (!StringUtils.isEmpty(typeWord)) {
                count(typeWords.computeIfAbsent(typeWord, x -> new TreeMap<>()), parts.get(i));
            }
        }
    }

    /** Header, then "key:count:probability" by falling count; every seen key keeps at least MIN_PROBABILITY. */
    private void writeHashes() throws IOException {
        for (String table : List.of("call", "assign", "cond")) {
            // A table with no keys stops the run, so the corpus needs at least one call, one
            // assigned value and one condition.
            Map<String, Integer> counts = hashes.getOrDefault(table, Map.of());
            if (counts.isEmpty()) {
                throw new IllegalStateException("no " + table + " expressions in the corpus");
            }
            // total is a double, so the division below is floating-point: a key seen 30 times out
            // of 1000 gets 0.03.
            double total = counts.values().stream().mapToInt(Integer::intValue).sum();
            List<String> lines = new ArrayList<>();
            lines.add("key:count:probability");
            byCount(counts).forEach(e -> lines.add(e.getKey() + ":" + e.getValue() + ":"
                    + Math.max(MIN_PROBABILITY, e.getValue() / total)));
            write("ex_" + table + "_hashes.dat", lines);
        }
    }

    private void writeNames() throws IOException {
        // Each line is "Type:k,name,count"; the threshold applies per name, key groups stay in
        // TreeMap order and names within a group go by falling count.
        writeLimited("vn.dt", min -> varNames.entrySet().stream()
                .flatMap(e -> byCount(e.getValue()).filter(n -> n.getValue() >= min)
                        .map(n -> e.getKey() + "," + n.getKey() + "," + n.getValue()))
                .collect(Collectors.toList()));
        if (!varNames.containsKey("String:0")) {
            throw new IllegalStateException("vn.dt needs a String:0 line");
        }
        // The threshold is on the method-name count, so a word seen only in field names never
        // reaches names.csv.
        writeLimited("names.csv", min -> words.values().stream().filter(w -> w.getInMethod() >= min)
                .map(w -> w.getWord() + "," + w.getInMethod() + "," + w.getInField() + "," + w.getAsFirst() + ","
                        + w.getAsLast())
                .collect(Collectors.toList()));
        // Each line is the type word followed by ",word,count" pairs; a type word none of whose
        // words reach the threshold is left without a comma and dropped.
        writeLimited("names_by_types.csv", min -> typeWords.entrySet().stream()
                .map(e -> e.getKey() + byCount(e.getValue()).filter(n -> n.getValue() >= min)
                        .map(n -> "," + n.getKey() + "," + n.getValue()).collect(Collectors.joining()))
                .filter(line -> line.indexOf(',') > 0)
                .collect(Collectors.toList()));
    }

    /** Writes the lines made with the smallest count threshold (from 2) that keeps the file under TEXT_LIMIT. */
    private void writeLimited(String name, IntFunction<List<String>> linesWithMinCount) throws IOException {
        // Each pass rebuilds the lines from the maps with a higher minimum and ends once they fit;
        // a high enough minimum leaves no lines, size 0. Size is characters plus one per line, so
        // 1,000 lines of 199 characters give exactly 200,000 and are accepted.
        for (int min = 2; ; min++) {
            List<String> lines = linesWithMinCount.apply(min);
            if (lines.stream().mapToInt(line -> line.length() + 1).sum() <= TEXT_LIMIT) {
                write(name, lines);
                System.out.println(name + ": " + lines.size() + " lines, counts >= " + min);
                return;
            }
        }
    }

    private static Stream<Map.Entry<String, Integer>> byCount(Map<String, Integer> counts) {
        // Stream.sorted is stable on this ordered stream, so equal counts keep the map's key
        // order.
        return counts.entrySet().stream().sorted(Map.Entry.<String, Integer>comparingByValue().reversed());
    }

    private static void count(Map<String, Integer> counts, String key) {
        counts.merge(key, 1, Integer::sum);
    }

    private void save(Object table, String name) {
        ObjectUtil.saveToFile(table, new File(out, name).getPath());
    }

    private void write(String name, List<String> lines) throws IOException {
        // Files.write with default options creates or truncates the file and ends every line with
        // the platform line separator.
        Files.write(new File(out, name).toPath(), lines, StandardCharsets.UTF_8);
    }
}
