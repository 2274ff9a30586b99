/*
 * Drives a client connected to the test server through the events of a project: setting the build
 * path, file changes on disk, unsaved editor text, applied suggestions, failing one-way events and
 * closing. It then checks what completion proposes. Most tests write a small sample project to a
 * temporary folder and call index, which waits until Widget's methods are proposed. They then send
 * events and poll with await until the proposals reflect them, because the server handles events
 * in the background. The last tests call RebuildLocalIndexHandler, LocalBundleManagerBuilder,
 * BuildPathCache and CurrentFileCache directly, partly through reflection, to pin the debounce
 * clamp, build path reuse, signature-change detection and the five-minute full reindex.
 */
package com.huawei.code.complete.remote.handlers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.code.ast.usagedata.CompositeUsageDataReporter;
import com.huawei.code.ast.usagedata.IUsageDataReporter;
import com.huawei.code.ast.usagedata.UsageDataService;
import com.huawei.code.ast.usagedata.impl.UsageDataStringReporter;
import com.huawei.code.complete.context.BasicScope;
import com.huawei.code.complete.context.ExecutableInvocationContext;
import com.huawei.code.complete.local.AbstractDocumentEvent;
import com.huawei.code.complete.local.BuildPathCache;
import com.huawei.code.complete.local.BuildPathEvent;
import com.huawei.code.complete.local.CurrentFileCache;
import com.huawei.code.complete.local.DocumentChangeEventGroup;
import com.huawei.code.complete.local.DocumentEvent;
import com.huawei.code.complete.local.LargeChangeEvent;
import com.huawei.code.complete.local.LocalBundleManager;
import com.huawei.code.complete.local.LocalBundleManagerBuilder;
import com.huawei.code.complete.local.ResourceDelta;
import com.huawei.code.complete.local.WorkspaceEvent;
import com.huawei.code.complete.remote.server.RemoteSuggestionService;
import com.huawei.code.complete.remote.server.TestServer;
import com.huawei.code.complete.suggestions.ISuggestion;
import com.huawei.code.complete.suggestions.impl.SuggestionService;
import com.huawei.code.complete.util.TempFileUtil;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.IntFunction;
import java.util.function.Predicate;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The project events of a client: build path, workspace changes, editor edits, applied
 * suggestions and closing, against the real server.
 */
class ProjectEventsTest {

    /**
     * Saved Widget.java: label() returns the name, weight() and check() throw SampleException and
     * reset() throws IllegalStateException. With this file indexed, the build path test expects
     * SampleException as the rethrow exception class.
     */
    private static final String WIDGET = "package com.sample;\n"
            + "import com.sample.errors.SampleException;\n"
            + "public class Widget {\n"
            + "    private final String name;\n"
            + "    public Widget(String name) { this.name = name; }\n"
            + "    public String label() { return name; }\n"
            + "    public int weight() { if (name.isEmpty()) throw new SampleException(\"empty\"); return name.length(); }\n"
            + "    public void check() { throw new SampleException(\"bad\"); }\n"
            + "    public void reset() { throw new IllegalStateException(\"no\"); }\n"
            + "}\n";

    /** Main.java as saved: the caret line "int m = 0;" is line 5 (0-based), its value at column 16. */
    private static final String MAIN = "package com.sample;\n"
            + "public class Main {\n"
            + "    void run() {\n"
            + "        Widget w = new Widget(\"a\");\n"
            + "        \n"
            + "        int m = 0;\n"
            + "    }\n"
            + "}\n";

    private static final String TYPED = "int n = w.weight();";

    /** Main.java as the editor holds it, with one line typed but not saved. */
    private static final String EDITED = MAIN.replace("        \n", "        " + TYPED + "\n");

    /**
     * The counterpart of TYPED for a String local: once seen, t is proposed and w.label() is not.
     */
    private static final String LABEL = "String t = w.label();";

    /** Main.java as the editor holds it, with another line typed but not saved. */
    private static final String LABELLED = MAIN.replace("        \n", "        " + LABEL + "\n");

    /** Writes the sample project and returns its source folder. */
    private static Path sampleProject(Path dir) throws IOException {
        // Creates both the com/sample package folder and, in the next step, its errors subfolder,
        // so the import in Widget resolves.
        Path pkg = Files.createDirectories(dir.resolve("src/com/sample"));
        Files.writeString(Files.createDirectories(pkg.resolve("errors")).resolve("SampleException.java"),
                "package com.sample.errors;\n"
                        + "public class SampleException extends RuntimeException {\n"
                        + "    public SampleException(String message) { super(message); }\n"
                        + "}\n");
        // Main.java and Widget.java are written as saved text; editor tests later send EDITED or
        // LABELLED for Main.java without writing them to disk.
        Files.writeString(pkg.resolve("Widget.java"), WIDGET);
        Files.writeString(pkg.resolve("Main.java"), MAIN);
        // Returns the source root, not the package folder, because setLibraries, sourcesChanged
        // and the builders are all given the root.
        return dir.resolve("src");
    }

    /** Compiles one public class with one method into a jar of its own. */
    private static Path jar(Path dir, String qualifiedName, String method) throws IOException {
        // For "net.gadgets.Gadget" this gives "Gadget" and "net.gadgets"; a name without a dot
        // would make substring(0, -1) throw.
        String simpleName = qualifiedName.substring(qualifiedName.lastIndexOf('.') + 1);
        String packageName = qualifiedName.substring(0, qualifiedName.lastIndexOf('.'));
        Path source = Files.createDirectories(dir.resolve("jarsrc")).resolve(simpleName + ".java");
        // The class has exactly one public method, returning String, so a base of this type
        // proposes e.g. "gadgetName()".
        Files.writeString(source, "package " + packageName + ";\npublic class " + simpleName + " {\n"
                + "    public String " + method + "() { return \"\"; }\n}\n");
        Path classes = Files.createDirectories(dir.resolve("jarclasses"));
        // Compiles with the JDK's compiler into jarclasses; the null streams fall back to the
        // standard ones, and 0 is the success code. This needs a JDK, since getSystemJavaCompiler
        // returns null on a runtime without one.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.toString(), source.toString()));
        // The jar entry uses the same slash path, e.g. "net/gadgets/Gadget.class", that javac's -d
        // writes under classes, so one string names both.
        String entry = qualifiedName.replace('.', '/') + ".class";
        // The jar is always dir/lib.jar, so a second call with the same dir would overwrite it;
        // the build path reuse test builds its second jar in another folder and moves it.
        Path jar = dir.resolve("lib.jar");
        // The jar has no manifest, only the one class entry.
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
            out.putNextEntry(new JarEntry(entry));
            Files.copy(classes.resolve(entry), out);
            out.closeEntry();
        }
        return jar;
    }

    /**
     * A scope inside method run of com.sample.Main; locals are given as alternating name and type
     * strings, e.g. "w", "com.sample.Widget".
     */
    private static BasicScope scope(String... localNamesAndTypes) {
        return TestServer.scopeIn("com.sample.Main", "run", localNamesAndTypes);
    }

    /** {@code name.|} on a local of the given type. */
    private static List<String> calls(RemoteSuggestionService client, String name, String type) {
        // Asks for member completions on the local with an empty prefix, in a scope that declares
        // that local, and returns the proposal strings such as "label()".
        return texts(client.suggest(ExecutableInvocationContext.builder().withBaseName(name).withBaseType(type)
                .withPrefix("").withScope(scope(name, type)).create()));
    }

    /**
     * {@code <type> v<i> = |} at the caret of Main.java, with the locals w, n and t. The result name
     * differs per call, so the server does not reuse the data of the request before.
     */
    private static List<String> atCaret(RemoteSuggestionService client, Path main, String type, int i) {
        // All three locals are declared whatever the editor text holds; only the proposals show
        // whether the server has seen the typed line.
        BasicScope scope = scope("w", "com.sample.Widget", "n", "int", "t", "java.lang.String");
        scope.setCurrentPath(main.toString());
        scope.setCurrentPosition(EDITED.indexOf("int m = ") + 8, 5, 16);
        // A single, non-polling request passes -1, giving the result name "v-1".
        return texts(client.suggest(ExecutableInvocationContext.createAssignment(type, "v" + i, scope)));
    }

    /** The line typed in the editor has been seen: its call is not proposed again, its local is. */
    private static boolean seesTyped(List<String> proposals, String local, String call) {
        // The saved text proposes the call and not the local, so this holds only after the typed
        // line has been applied.
        return proposals.contains(local) && !proposals.contains(call);
    }

    private static List<String> texts(List<ISuggestion> suggestions) {
        // Keeps only each suggestion's string, so the assertions can compare plain names and print
        // the list on failure.
        return suggestions.stream().map(ISuggestion::suggestionString).collect(Collectors.toList());
    }

    /**
     * With no arguments this is an empty group, which the close and invalid-file tests send to
     * reach the change handler.
     */
    private static DocumentChangeEventGroup group(AbstractDocumentEvent... events) {
        return new DocumentChangeEventGroup(Arrays.asList(events));
    }

    /** Repeats the request (given its attempt number) until its result is done, for 20 s at most. */
    private static <T> T await(IntFunction<T> request, Predicate<T> done) throws InterruptedException {
        // Attempt 0 runs before any time check; later attempts follow every 100 ms with numbers 1,
        // 2, 3 and so on. The last result is returned even when it is not done, so callers assert
        // on it and print it.
        long end = System.currentTimeMillis() + 20_000;
        T last = request.apply(0);
        for (int i = 1; !done.test(last) && System.currentTimeMillis() < end; i++) {
            Thread.sleep(100);
            last = request.apply(i);
        }
        return last;
    }

    /** Sets the build path and waits until the project's own class is known. */
    private static void index(RemoteSuggestionService client, Path src, List<String> jars) throws InterruptedException {
        // Sends the source root and jar list; indexing then runs on the server, so the result is
        // only seen by polling.
        client.setLibraries(src.toString(), jars);
        List<String> calls = await(i -> {
            // Attempt 30 comes after about 3 s of 100 ms sleeps plus request time; sending the
            // build path again restarts a build that was cancelled.
            if (i == 30) {
                // the debounce is shared by all connections: a late event of an earlier test's
                // connection may have cancelled this build
                client.setLibraries(src.toString(), jars);
            }
            // Done once label() is proposed on a Widget local, which requires the project's own
            // sources to be indexed.
            return calls(client, "w", "com.sample.Widget");
        }, l -> l.contains("label()"));
        assertTrue(calls.contains("label()"), calls.toString());
    }

    @Test
    void buildPathIndexesTheSourcesAndJarsOfTheProject(@TempDir Path dir) throws Exception {
        Path src = sampleProject(dir);
        String jar = jar(dir, "net.gadgets.Gadget", "gadgetName").toString();
        // A jar path that is never created, listed before the real jar so that the real one must
        // still be indexed after the error.
        String missing = dir.resolve("missing.jar").toString();
        // Collects the errors reported while the build path is indexed; the test reads them at the
        // end.
        UsageDataStringReporter errors = new UsageDataStringReporter();
        try (RemoteSuggestionService client = TestServer.connect()) {
            // the server's own reporter is set when it starts, so it is wrapped after connecting
            UsageDataService usage = UsageDataService.getInstance();
            IUsageDataReporter reporter = usage.getUsageDataReporter();
            // The composite passes each report to both the server's reporter and errors, so the
            // server still reports as before.
            usage.setUsageDataReporter(new CompositeUsageDataReporter(reporter, errors));
            try {
                index(client, src, List.of(missing, jar));
            } finally {
                // Restored in finally so that later tests in the same JVM do not report into this
                // test's collector.
                usage.setUsageDataReporter(reporter);
            }
            assertEquals("com.sample.errors.SampleException", client.getRethrowExceptionClass());
            assertTrue(calls(client, "w", "com.sample.Widget").containsAll(List.of("label()", "weight()", "check()")));
            // Type-name completion for the prefix "Widg" in a scope without locals, checking that
            // source types are indexed as well as their members.
            List<String> types = texts(client.suggest(ExecutableInvocationContext.createTypeName("Widg", scope())));
            assertTrue(types.contains("Widget"), types.toString());
            // A local of the jar's type, proving the jar was read although the missing jar came
            // before it in the list.
            List<String> jarCalls = calls(client, "g", "net.gadgets.Gadget");
            assertTrue(jarCalls.contains("gadgetName()"), jarCalls.toString());
        }
        // Checked after the connection is closed; each bad path is reported as "Invalid JAR path:
        // " followed by the path as given.
        assertTrue(errors.getErrors().contains("Invalid JAR path: " + missing), errors.getErrors());
    }

    @Test
    void aChangedFileIsPatchedInAndAnAddedFileReindexed(@TempDir Path dir) throws Exception {
        Path src = sampleProject(dir);
        Path widget = src.resolve("com/sample/Widget.java");
        try (RemoteSuggestionService client = TestServer.connect()) {
            index(client, src, List.of());

            // Adds color() before check() in the saved file; only a delta sent to the server makes
            // this known.
            Files.writeString(widget, WIDGET.replace("    public void check()", "    public String color() { return name; }\n    public void check()"));
            ResourceDelta changed = new ResourceDelta();
            changed.pathChanged(widget.toString());
            // The delta is reported against the source root; the change is picked up in the
            // background, hence the polling that follows.
            client.sourcesChanged(src.toString(), changed);
            List<String> calls = await(i -> calls(client, "w", "com.sample.Widget"), l -> l.contains("color()"));
            assertTrue(calls.contains("color()"), calls.toString());

            Path gizmo = src.resolve("com/sample/Gizmo.java");
            // A new class in the same package, unknown to the index until the added delta is sent.
            Files.writeString(gizmo, "package com.sample;\npublic class Gizmo {\n    public int spin() { return 1; }\n}\n");
            ResourceDelta added = new ResourceDelta();
            added.pathAdded(gizmo.toString());
            client.sourcesChanged(src.toString(), added);
            calls = await(i -> calls(client, "z", "com.sample.Gizmo"), l -> l.contains("spin()"));
            assertTrue(calls.contains("spin()"), calls.toString());
        }
    }

    @Test
    void anUnsavedEditReachesCompletion(@TempDir Path dir) throws Exception {
        Path src = sampleProject(dir);
        Path main = src.resolve("com/sample/Main.java");
        try (RemoteSuggestionService client = TestServer.connect()) {
            index(client, src, List.of());
            // Before any edit, the saved text has no n and no typed call, so w.weight() is still
            // offered for an int.
            List<String> saved = atCaret(client, main, "int", -1);
            assertTrue(saved.contains("w.weight()"), saved.toString());

            // The client sends the text again with each keystroke; the first edits of a file also
            // start a full reindex from the saved files.
            List<String> edited = await(i -> {
                // changeGroup returns whether the server took the group; a refused whole-text
                // event would fail here rather than time out.
                assertTrue(client.changeGroup(group(new LargeChangeEvent(main.toString(), EDITED))));
                return atCaret(client, main, "int", i);
            }, l -> seesTyped(l, "n", "w.weight()"));
            assertTrue(seesTyped(edited, "n", "w.weight()"), edited.toString());
        }
    }

    @Test
    void anUnsavedEditReachesCompletionWhileAnotherMethodDoesNotParse(@TempDir Path dir) throws Exception {
        Path src = sampleProject(dir);
        Path main = src.resolve("com/sample/Main.java");
        // a line blanked to parse the file is given back only to the method that holds it
        String broken = EDITED.replace("    }\n}\n", "    }\n    void k() { int z = }\n}\n");
        try (RemoteSuggestionService client = TestServer.connect()) {
            index(client, src, List.of());
            // The whole broken text is sent again on each attempt, as the client does with each
            // keystroke.
            List<String> edited = await(i -> {
                assertTrue(client.changeGroup(group(new LargeChangeEvent(main.toString(), broken))));
                return atCaret(client, main, "int", i);
            }, l -> seesTyped(l, "n", "w.weight()"));
            assertTrue(seesTyped(edited, "n", "w.weight()"), edited.toString());
        }
    }

    @Test
    void anUnsavedSignatureChangeOutlivesTheFullReindexItStarts(@TempDir Path dir) throws Exception {
        Path src = sampleProject(dir);
        Path widget = src.resolve("com/sample/Widget.java");
        Path exception = src.resolve("com/sample/errors/SampleException.java");
        try (RemoteSuggestionService client = TestServer.connect()) {
            index(client, src, List.of());
            // saved unseen, so the reindex is known to be installed once code() is proposed
            Files.writeString(exception, Files.readString(exception).replace("    public Sample", "    public int code() { return 1; }\n    public Sample"));
            // sparkle() exists only in the editor text and is never written to disk, so the full
            // reindex of saved files cannot supply it.
            String unsaved = WIDGET.replace("    public void check()", "    public int sparkle() { return 2; }\n    public void check()");
            // The first edit of Widget starts a full reindex from the saved files, which now
            // include code() but not sparkle().
            assertTrue(client.changeGroup(group(new LargeChangeEvent(widget.toString(), unsaved))));
            // Waits for code(), which can only come from the full reindex, so the reindex is known
            // to be in place.
            List<String> reindexed = await(i -> calls(client, "e", "com.sample.errors.SampleException"), l -> l.contains("code()"));
            assertTrue(reindexed.contains("code()"), reindexed.toString());
            // After the reindex, sparkle() must still be proposed, so the unsaved text has to be
            // applied again over the new index.
            List<String> calls = calls(client, "w", "com.sample.Widget");
            assertTrue(calls.contains("sparkle()"), calls.toString());
        }
    }

    @Test
    void singleEditEventsAreHandledAsAGroupAndRepliesStayInStep(@TempDir Path dir) throws Exception {
        Path src = sampleProject(dir);
        Path main = src.resolve("com/sample/Main.java");
        try (RemoteSuggestionService client = TestServer.connect()) {
            index(client, src, List.of());
            // The saved Main.java proposes w.label() for a String result before any edit.
            assertTrue(atCaret(client, main, "java.lang.String", -1).contains("w.label()"));
            // each request reads its own reply, not the one of the event sent before it
            List<String> large = await(i -> {
                // A single whole-text event, not wrapped in a group and without a return value to
                // check; the reply of the request that follows must still be its own.
                client.largeDocumentChange(new LargeChangeEvent(main.toString(), LABELLED));
                return atCaret(client, main, "java.lang.String", i);
            }, l -> seesTyped(l, "t", "w.label()"));
            assertTrue(seesTyped(large, "t", "w.label()"), large.toString());

            // TYPED inserted before LABEL, inside the body of run() (offset within the body), sent
            // again now and then, as the first edits of a file also start a full reindex
            int offset = LABELLED.indexOf(LABEL);
            int body = LABELLED.indexOf("{\n        Widget");
            List<String> small = await(i -> {
                // Sends the insertion at attempts 0, 5, 10 and so on, about every half second.
                if (i % 5 == 0) {
                    client.smallDocumentChange(new DocumentEvent(offset - body, offset, 4, 8, main.toString(), "", TYPED + " "));
                }
                return atCaret(client, main, "int", i);
            }, l -> seesTyped(l, "n", "w.weight()"));
            assertTrue(seesTyped(small, "n", "w.weight()"), small.toString());
        }
    }

    @Test
    void anAppliedSuggestionIsAcceptedAndTheNextRequestGetsItsOwnReply() throws Exception {
        // Needs no project: the scope comes from the server's own test fixture.
        try (RemoteSuggestionService client = TestServer.connect()) {
            List<ISuggestion> first = client.suggest(ExecutableInvocationContext.createAssignment("java.lang.String", "s",
                    TestServer.scopeOfBar("name", "java.lang.String")));
            assertTrue(texts(first).contains("name"), texts(first).toString());
            // A one-way event with the first proposal; it gets no reply that the next request
            // could read by mistake.
            client.suggestionApplied(first.get(0));
            // A different local name than before, so a reply left over from the first request
            // would lack "title".
            List<String> next = texts(client.suggest(ExecutableInvocationContext.createAssignment("java.lang.String", "s",
                    TestServer.scopeOfBar("title", "java.lang.String"))));
            assertTrue(next.contains("title"), next.toString());
        }
    }

    @Test
    void aOneWayEventThatFailsGetsNoReplySoTheNextRequestsGetTheirOwn(@TempDir Path dir) throws Exception {
        try (RemoteSuggestionService client = TestServer.connect()) {
            // a null delta fails on the server
            client.sourcesChanged(dir.toString(), null);
            // Two requests with distinct local names: if the failed event had left a reply behind,
            // each would read the one before its own and miss its name.
            for (String name : List.of("name0", "name1")) {
                List<String> next = texts(client.suggest(ExecutableInvocationContext.createAssignment("java.lang.String", "s",
                        TestServer.scopeOfBar(name, "java.lang.String"))));
                assertTrue(next.contains(name), next.toString());
            }
        }
    }

    @Test
    void closingAConnectionRemovesItsTempFolders() throws Exception {
        // Creates and removes a temporary folder only to learn which parent folder TempFileUtil
        // creates its folders in.
        File probe = TempFileUtil.createTempDirectory();
        File root = probe.getParentFile();
        assertTrue(probe.delete());
        // Opens and closes a connection once before the snapshot of folders is taken.
        TestServer.connect().close();
        // late tasks of earlier connections may still make folders; wait until none appear
        Set<File> before = folders(root);
        // Lists the folders every 300 ms, for 5 s at most, until two listings in a row are equal.
        for (long end = System.currentTimeMillis() + 5_000; System.currentTimeMillis() < end; ) {
            Thread.sleep(300);
            Set<File> again = folders(root);
            if (again.equals(before)) {
                break;
            }
            before = again;
        }
        RemoteSuggestionService client = TestServer.connect();
        // An empty change group goes through this connection's handler without changing any file.
        assertTrue(client.changeGroup(group()));
        Set<File> created = folders(root);
        // What remains is only the folders that appeared since the stable snapshot.
        created.removeAll(before);
        // the index folder and the current-file folder of this connection's handler
        assertTrue(created.size() >= 2, created.toString());

        client.close();
        long end = System.currentTimeMillis() + 5_000;
        // Deletion after close may lag, so this polls every 50 ms for 5 s at most before the final
        // check.
        while (created.stream().anyMatch(File::exists) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue(created.stream().noneMatch(File::exists), created.toString());
    }

    private static Set<File> folders(File root) {
        // Only direct subfolders of root are compared, not files or deeper folders.
        return new HashSet<>(Arrays.asList(root.listFiles(File::isDirectory)));
    }

    // ---- the rules the jobs rest on ----

    @Test
    void theNextRebuildWaitsTheLastBuildTimeClampedTo200To20000Ms(@TempDir Path dir) throws Exception {
        Path src = sampleProject(dir);
        // A manager over the sample sources with no jars, only to carry a build time for
        // processResult to read.
        LocalBundleManager manager = LocalBundleManagerBuilder.build(dir.resolve("index").toString(), List.of(), src.toString());
        RebuildLocalIndexHandler handler = new RebuildLocalIndexHandler(new SuggestionService());
        // setBuildTime, processResult and debounceDelay are private, so they are reached through
        // reflection with setAccessible.
        Method setBuildTime = LocalBundleManager.class.getDeclaredMethod("setBuildTime", long.class);
        Method processResult = RebuildLocalIndexHandler.class.getDeclaredMethod("processResult", LocalBundleManager.class);
        Field debounceDelay = RebuildLocalIndexHandler.class.getDeclaredField("debounceDelay");
        setBuildTime.setAccessible(true);
        processResult.setAccessible(true);
        debounceDelay.setAccessible(true);
        try {
            // Before any result is processed, the handler's delay is the class default.
            assertEquals(RebuildLocalIndexHandler.DEBOUNCE_DELAY, debounceDelay.getInt(handler));
            // Pairs of build time and expected delay in ms: 50 is raised to 200, 35000 is cut to
            // 20000, 1500 is kept, and both bounds are kept as they are.
            for (long[] buildAndDelay : new long[][] {{50, 200}, {35_000, 20_000}, {1_500, 1_500}, {200, 200}, {20_000, 20_000}}) {
                setBuildTime.invoke(manager, buildAndDelay[0]);
                processResult.invoke(handler, manager);
                assertEquals(buildAndDelay[1], debounceDelay.getInt(handler), "build time " + buildAndDelay[0]);
            }
        } finally {
            // Disposed in finally so the handler is released even when an assertion fails.
            handler.dispose();
        }
    }

    @Test
    void aDocumentEventForAFileHeldInvalidIsRefusedSoTheClientResendsTheText(@TempDir Path dir) throws Exception {
        // A file outside any indexed root, holding MAIN, that the server has no text of yet.
        String path = Files.writeString(dir.resolve("Other.java"), MAIN).toString();
        DocumentEvent edit = new DocumentEvent(0, 0, 0, 0, path, "", " ");
        try (RemoteSuggestionService client = TestServer.connect()) {
            assertTrue(client.changeGroup(group()));
            // a file the server holds no text of is valid until its edit has been tried
            assertTrue(client.changeGroup(group(edit)));
            // The same edit is sent until the server refuses it; after it has been tried without
            // the file's text, the file is held invalid.
            boolean accepted = await(i -> client.changeGroup(group(edit)), taken -> !taken);
            assertFalse(accepted);
            // only the first event decides; the whole text is always taken
            assertTrue(client.changeGroup(group(new LargeChangeEvent(path, MAIN), edit)));
            assertTrue(client.changeGroup(group(new LargeChangeEvent(path, MAIN))));
        }
    }

    @Test
    void aBuildPathThatHasNotChangedIsNotRebuilt(@TempDir Path dir) throws Exception {
        Path src = sampleProject(dir);
        String index = dir.resolve("index").toString();
        Path jar = jar(dir, "net.gadgets.Gadget", "gadgetName");
        // The jar's modification time is kept so that the replacement jar can be given the same
        // time.
        long time = Files.getLastModifiedTime(jar).toMillis();
        BuildPathCache cache = new BuildPathCache();
        LocalBundleManagerBuilder.build(index, cache, List.of(jar.toString()), null, src.toString());
        // The first build reads the jar and records its class.
        assertTrue(cache.cloneTypes().contains("net.gadgets.Gadget"), cache.cloneTypes().toString());

        // the same jar, other content, same time: the list has not changed, nothing is reread
        Files.delete(jar);
        // Built in its own folder so that it does not overwrite the first jar, then moved into its
        // path.
        jar(dir.resolve("other"), "net.gadgets.Gizmo", "spin");
        Files.move(dir.resolve("other/lib.jar"), jar);
        // Same path, same time, other content: the cache keys on path and time, not content.
        jar.toFile().setLastModified(time);
        LocalBundleManagerBuilder.build(index, cache, List.of(jar.toString()), null, src.toString());
        // Still only Gadget, proving the jar was not read again.
        assertEquals(Set.of("net.gadgets.Gadget"), cache.cloneTypes());
        // a path that does not exist is no part of the list
        LocalBundleManagerBuilder.build(index, cache, List.of(jar.toString(), dir.resolve("missing.jar").toString()), null, src.toString());
        assertEquals(Set.of("net.gadgets.Gadget"), cache.cloneTypes());

        // A time 10 s later is a change, so the jar is reread and its types replace the old ones.
        jar.toFile().setLastModified(time + 10_000);
        LocalBundleManagerBuilder.build(index, cache, List.of(jar.toString()), null, src.toString());
        assertEquals(Set.of("net.gadgets.Gizmo"), cache.cloneTypes());
    }

    @Test
    void aSignatureChangeNeedsAFullReindexAndABodyOnlyChangeDoesNot(@TempDir Path dir) throws Exception {
        Path src = sampleProject(dir);
        Path widget = src.resolve("com/sample/Widget.java");
        LocalBundleManager manager = LocalBundleManagerBuilder.build(dir.resolve("index").toString(), List.of(), src.toString());
        // A per-file cache with its own folder for the micro index of changed files.
        CurrentFileCache cache = new CurrentFileCache(dir.resolve("micro").toString());
        String body = "return name.length();";

        // false: the pending changes need a full reindex; true: the micro index of the file is enough
        assertFalse(changed(cache, manager, widget, WIDGET.replace(body, "return name.length() + 1;")), "first change of the file");
        // the next change records the signatures that later changes are held against
        changed(cache, manager, widget, WIDGET.replace(body, "return name.length() + 2;"));
        // Only the return expression differs from the recorded change, so the micro index is
        // enough.
        assertTrue(changed(cache, manager, widget, WIDGET.replace(body, "return name.length() + 3;")), "body only");
        String withMethod = WIDGET.replace("    public void check()", "    public int size() { return 0; }\n    public void check()");
        // A new method changes the signatures and needs a full reindex.
        assertFalse(changed(cache, manager, widget, withMethod), "method added");
        // until the full reindex, the file's micro index is what the type resolves to
        assertNotNull(manager.resolve("com.sample.Widget").getByName("size"));
        // The changed body of the new method does not change its signature, so the micro index is
        // enough.
        assertTrue(changed(cache, manager, widget, withMethod.replace("return 0;", "return 1;")), "body only");
        String withField = withMethod.replace("    private final String name;", "    private final String name;\n    private int count;");
        // A new field counts as a signature change, like a new method.
        assertFalse(changed(cache, manager, widget, withField), "field added");
        // Renaming only a constructor parameter still needs a full reindex.
        assertFalse(changed(cache, manager, widget, withField.replace("(String name)", "(String title)")), "parameter renamed");
    }

    @Test
    void fiveMinutesAfterTheLastFullIndexAChangeBringsAnotherOne(@TempDir Path dir) throws Exception {
        Path src = sampleProject(dir);
        SuggestionService service = new SuggestionService();
        RebuildLocalIndexHandler handler = new RebuildLocalIndexHandler(service);
        try {
            // A build path event with the source root and no jars.
            BuildPathEvent buildPath = new BuildPathEvent(src.toString(), List.of());
            handler.processRequest(buildPath);
            // Polls until the service has a manager; at attempt 30 the build path is sent again in
            // case the first build was cancelled.
            LocalBundleManager first = await(i -> {
                if (i == 30) {
                    // a late event of an earlier test's connection may have cancelled this build
                    handler.processRequest(buildPath);
                }
                return service.getLocalBundleManager();
            }, Objects::nonNull);
            assertNotNull(first);
            // a change of no .java file needs no reindex of its own
            ResourceDelta notes = new ResourceDelta();
            notes.pathChanged(dir.resolve("notes.txt").toString());
            // Moves the last full index just over 5 minutes (300000 ms) into the past.
            handler.lastFullIndex = System.currentTimeMillis() - 300_001;
            // notes.txt is not a .java file, yet the change arrives after the 5 minutes and so
            // brings a full index.
            handler.processRequest(new WorkspaceEvent(src.toString(), notes));
            // Waits for a manager that is not the first one, meaning a new full index has been
            // installed.
            assertNotSame(first, await(i -> service.getLocalBundleManager(), manager -> manager != first));
            // The full index sets lastFullIndex again to a recent time.
            assertTrue(System.currentTimeMillis() - handler.lastFullIndex < 300_000);
        } finally {
            handler.dispose();
        }
    }

    /**
     * Writes the text to disk, records one changed path in the cache and returns invalidate's
     * answer: true when the micro index suffices, false when a full reindex is needed.
     */
    private static boolean changed(CurrentFileCache cache, LocalBundleManager manager, Path file, String text) throws IOException {
        Files.writeString(file, text);
        ResourceDelta delta = new ResourceDelta();
        delta.pathChanged(file.toString());
        cache.addDelta(delta);
        return cache.invalidate(manager);
    }
}
