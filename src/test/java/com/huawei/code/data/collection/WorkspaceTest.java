/*
 * Tests Workspace, which scans the Java projects under a root folder for usage statistics of
 * library types and writes them as cache files under that root. The statistics cover per-type
 * counts, per-method calls with their result types, constructor calls, call chains and known
 * types. A second Workspace on the same root answers from those caches even after the project
 * sources have been deleted. UsageStatCreator combines the statistics into TypeUsageFeatures for a
 * ClassDeclaration resolved through BundleManager. BundlesBuilder runs in a child JVM with DS_PATH
 * set to the root and writes a java.bndl bundle whose declarations carry that usage.
 */
package com.huawei.code.data.collection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.code.complete.bundle.BundleManager;
import com.huawei.code.complete.bundle.ClassDeclaration;
import com.huawei.code.complete.bundle.ClassInformationBundle;
import com.huawei.code.complete.bundle.TypeUsageFeatures;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WorkspaceTest {

    /** A folder of Java projects holding one project, "shop", with one class. */
    private static Path corpus(Path root) throws Exception {
        // The project folder shop holds its sources under src.
        Path pkg = Files.createDirectories(root.resolve("shop/src/com/example"));
        StringBuilder body = new StringBuilder();
        // Ten identical lines, so Math.max, String.trim and String.length are each called exactly
        // 10 times, each with an int result; that is just enough for Math.max to form a chain.
        for (int i = 0; i < 10; i++) {
            body.append("        total = Math.max(total, text.trim().length());\n");
        }
        // Besides the ten lines, the class makes one new StringBuilder, one append and one
        // Objects.requireNonNull call, and add takes a single String parameter.
        Files.writeString(pkg.resolve("Shop.java"), String.join("\n",
                "package com.example;",
                "import java.util.ArrayList;",
                "import java.util.List;",
                "import java.util.Objects;",
                "public class Shop {",
                "    private final List<String> items = new ArrayList<>();",
                "    public int add(String text) {",
                "        int total = 0;",
                "        StringBuilder builder = new StringBuilder();",
                "        builder.append(text);",
                "        items.add(Objects.requireNonNull(text));",
                body + "        return total;",
                "    }",
                "}"));
        return root;
    }

    /** A caller's view of the corpus, joined as the project's own LocalWorkpace joins it. */
    private static Workspace workspace(Path root) {
        // An anonymous subclass that overrides nothing, so every behaviour checked is Workspace's
        // own.
        return new Workspace(root.toFile()) {
        };
    }

    private static ClassDeclaration declaration(String name) {
        // The cast assumes BundleManager resolves these names to class declarations.
        return (ClassDeclaration) BundleManager.getInstance().resolve(name);
    }

    @Test
    void statisticsAreComputedFromTheProjectsAndCachedUnderTheRoot(@TempDir Path root) throws Exception {
        Workspace workspace = workspace(corpus(root));

        assertEquals(10, workspace.typeStatistics().resolve("java.lang.Math").callBaseCount);
        assertEquals(1, workspace.typeStatistics().resolve("java.lang.String").parameterCount);
        assertEquals(10, workspace.callStatistics().resolve("java.lang.String", "trim").callCount);
        // resultType maps each result type to how often it was seen: all 10 max calls return int.
        assertEquals(Map.of("int", 10), workspace.callStatistics().resolve("java.lang.Math", "max").resultType);
        assertTrue(workspace.constructorStatistics().resolve("java.lang.StringBuilder").calls.containsKey("StringBuilder"));
        // Chains are keyed by simple type name and map each method to its count.
        assertEquals(Map.of("max", 10), workspace.chains().get("Math"));
        // a call seen fewer than 10 times makes no chain
        assertNull(workspace.chains().get("Objects"));
        assertTrue(workspace.getKnownTypes().knows("java.util.ArrayList"));
        // Cache files that must exist under the root once the accessors above have run.
        for (String cache : new String[] {".typeStat", ".callStat/java.lang", ".ready", ".ncallStat/java.lang", ".nready",
                ".chains.dat", "known_types.dat"}) {
            assertTrue(Files.isRegularFile(root.resolve(cache)), cache);
        }

        UsageStatCreator creator = new UsageStatCreator(workspace);
        TypeUsageFeatures math = creator.getUsageFeatures(declaration("java.lang.Math"));
        assertEquals(10, math.callBaseCount);
        assertEquals(10, math.usages.get("max").callCount);
        assertEquals(List.of("max"), math.chainInfos.stream().map(c -> c.value).collect(Collectors.toList()));
        TypeUsageFeatures builder = creator.getUsageFeatures(declaration("java.lang.StringBuilder"));
        // The constructor is recorded under the name <init>, once for the single new
        // StringBuilder.
        assertEquals(1, builder.usages.get("<init>").callCount);
        assertEquals(1, builder.usages.get("append").callCount);
    }

    @Test
    void theCallsOfAMethodCountAroundTheAnonymousAndLocalClassesInIt(@TempDir Path root) throws Exception {
        Path pkg = Files.createDirectories(root.resolve("tasks/src/com/example"));
        // strip and isBlank come after the anonymous class and the local class inside the same
        // method.
        Files.writeString(pkg.resolve("Tasks.java"), String.join("\n",
                "package com.example;",
                "public class Tasks {",
                "    public Runnable later(String text) {",
                "        Runnable task = new Runnable() { public void run() { } };",
                "        text.strip();",
                "        class Local { Local() { } }",
                "        text.isBlank();",
                "        return task;",
                "    }",
                "}"));
        Workspace workspace = workspace(root);
        // Each call counts exactly once, so scanning the nested class bodies neither drops the
        // enclosing method's later calls nor counts them twice.
        assertEquals(1, workspace.callStatistics().resolve("java.lang.String", "strip").callCount);
        assertEquals(1, workspace.callStatistics().resolve("java.lang.String", "isBlank").callCount);
    }

    @Test
    void aRootWithCachesIsReadFromThemAndItsProjectsAreNotScannedAgain(@TempDir Path root) throws Exception {
        Workspace first = workspace(corpus(root));
        // Calls every accessor so that every cache file is written before the sources are removed.
        first.typeStatistics();
        first.callStatistics();
        first.constructorStatistics();
        first.chains();
        first.getKnownTypes();
        // With the project deleted, the second Workspace can only answer from the caches.
        FileUtils.deleteDirectory(root.resolve("shop").toFile());

        Workspace second = workspace(root);
        assertEquals(10, second.typeStatistics().resolve("java.lang.Math").callBaseCount);
        assertEquals(10, second.callStatistics().resolve("java.lang.String", "trim").callCount);
        assertTrue(second.constructorStatistics().resolve("java.lang.StringBuilder").calls.containsKey("StringBuilder"));
        assertEquals(Map.of("max", 10), second.chains().get("Math"));
        assertTrue(second.getKnownTypes().knows("java.util.ArrayList"));
    }

    @Test
    void theBundlesOfTheProjectsUnderDsPathAreBuiltWithTheirUsage(@TempDir Path root, @TempDir Path out) throws Exception {
        // Only sources are written here, so the .typeStat checked below must come from the child
        // process.
        corpus(root);
        // into a folder that does not exist: the failure is reported and the process still ends
        Process failed = bundlesBuilder(root, out.resolve("missing"), out.resolve("failed.log")).start();
        boolean ended = failed.waitFor(60, TimeUnit.SECONDS);
        failed.destroyForcibly();
        String failure = Files.readString(out.resolve("failed.log"));
        assertTrue(ended && failure.contains("NoSuchFileException"), failure);

        // The exit code must be 0; the build log is the failure message.
        assertEquals(0, bundlesBuilder(root, out, out.resolve("build.log")).start().waitFor(), Files.readString(out.resolve("build.log")));

        assertTrue(Files.isRegularFile(root.resolve(".typeStat")));
        ClassDeclaration math = null;
        // If java.lang.Math is not in the bundle, math stays null and the last assertion throws.
        for (Object declaration : new ClassInformationBundle(out.resolve("java.bndl").toUri().toURL())) {
            if (((ClassDeclaration) declaration).getName().equals("java.lang.Math")) {
                math = (ClassDeclaration) declaration;
            }
        }
        assertEquals(10, math.usage().usages.get("max").callCount);
    }

    /** The bundle build's own start in a child JVM, over the projects under root. */
    private static ProcessBuilder bundlesBuilder(Path root, Path out, Path log) {
        // The child uses the test's own java binary and class path, runs BundlesBuilder's main
        // with the output folder, and merges stdout and stderr into the log file.
        ProcessBuilder build = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), BundlesBuilder.class.getName(), out.toString())
                .redirectErrorStream(true).redirectOutput(log.toFile());
        // DS_PATH points the builder at the folder of projects.
        build.environment().put("DS_PATH", root.toString());
        return build;
    }
}
