/*
 * Tests LocalSuggestionService in two ways. With the default constructor it proposes calls from a
 * project's own classes once setLibraries has been given that project's source folder. When it
 * wraps another ISuggestionService, it passes suggest on and turns a thrown exception into an
 * empty list. The first test loops on getRethrowExceptionClass and treats a non-null value as the
 * sign that the folder has been read, so it still passes if setLibraries finishes that work after
 * it returns.
 */
package com.huawei.code.complete.suggestions.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.code.complete.context.ExecutableInvocationContext;
import com.huawei.code.complete.local.DocumentChangeEventGroup;
import com.huawei.code.complete.local.ResourceDelta;
import com.huawei.code.complete.remote.server.TestServer;
import com.huawei.code.complete.suggestions.ISuggestion;
import com.huawei.code.complete.suggestions.ISuggestionService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LocalSuggestionServiceTest {

    /**
     * Helper has one String-returning method, title(), and one method that throws
     * IllegalStateException, so after loading it the service is expected to offer helper.title()
     * and to report that exception class.
     */
    private static final String HELPER = "package com.example;\n"
            + "public class Helper {\n"
            + "    public String title() { return \"t\"; }\n"
            + "    void check(String s) { if (s == null) throw new IllegalStateException(\"no\"); }\n"
            + "}\n";

    /**
     * Reduces suggestions to their display strings so the tests can check them with contains.
     */
    private static List<String> texts(List<ISuggestion> suggestions) {
        return suggestions.stream().map(ISuggestion::suggestionString).collect(Collectors.toList());
    }

    @Test
    void aCallerGivesItABuildPathAndGetsSuggestionsOfItsProjectWithoutASocket(@TempDir Path project) throws Exception {
        Files.createDirectories(project.resolve("com/example"));
        Files.writeString(project.resolve("com/example/Helper.java"), HELPER);
        // An assignment to a String variable s, in the scope from TestServer.scopeOfBar given a
        // variable helper of type com.example.Helper.
        ExecutableInvocationContext context = ExecutableInvocationContext.createAssignment("java.lang.String", "s",
                TestServer.scopeOfBar("helper", "com.example.Helper"));
        LocalSuggestionService service = new LocalSuggestionService();
        // Before any build path is given, Helper's source is unknown, so helper.title() must not
        // appear and no rethrow class may be recorded yet.
        assertFalse(texts(service.suggest(context)).contains("helper.title()"));
        assertNull(service.getRethrowExceptionClass());

        service.setLibraries(project.toString(), List.of());
        // Polls every 100 ms for at most 60 s; if the value never appears, the assertEquals below
        // fails on null.
        long end = System.currentTimeMillis() + 60_000;
        while (service.getRethrowExceptionClass() == null && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertEquals("java.lang.IllegalStateException", service.getRethrowExceptionClass());

        List<ISuggestion> suggestions = service.suggest(context);
        assertTrue(texts(suggestions).contains("helper.title()"), texts(suggestions).toString());
        // Only checks that reporting an applied suggestion does not throw.
        service.suggestionApplied(suggestions.get(0));
    }

    @Test
    void overAnyOtherServiceOnlyTheAssistCallsArePassedOnAndAFailureGivesNoSuggestions() {
        ExecutableInvocationContext context = ExecutableInvocationContext.createAssignment("java.lang.String", "s",
                TestServer.scopeOfBar("name", "java.lang.String"));
        // The delegate throws on every suggest call.
        ISuggestionService failing = ctx -> {
            throw new IllegalStateException("no index");
        };
        LocalSuggestionService service = new LocalSuggestionService(failing);
        assertEquals(List.of(), service.suggest(context));
        // With a path that does not exist, these calls must not throw or record a rethrow class,
        // and changeGroup reports false for an empty group.
        service.setLibraries("/nowhere", List.of());
        service.sourcesChanged("/nowhere", new ResourceDelta());
        assertFalse(service.changeGroup(new DocumentChangeEventGroup(List.of())));
        assertNull(service.getRethrowExceptionClass());
    }
}
