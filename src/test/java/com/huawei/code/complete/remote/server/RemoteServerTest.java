/*
 * Exercises the remote suggestion server end to end. Most tests launch the server as a separate
 * JVM through TestServer, each with its own temporary home directory. They wait for a known line
 * in that process's server.log, connect clients with RemoteSuggestionService, and then check how
 * the process exits and what it writes. The last test instead uses the one server that TestServer
 * runs inside the test JVM, sending suggestion requests and comparing the returned strings. The
 * process-based tests wait on exact log text, so changing the server's log messages breaks those
 * waits.
 */
package com.huawei.code.complete.remote.server;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.code.complete.context.BasicScope;
import com.huawei.code.complete.context.ExecutableInvocationContext;
import com.huawei.code.complete.context.IScope;
import com.huawei.code.complete.suggestions.ISuggestion;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RemoteServerTest {

    /**
     * Reduces suggestions to their display strings in reply order, so assertions compare plain
     * text.
     */
    private static List<String> texts(List<ISuggestion> suggestions) {
        return suggestions.stream().map(ISuggestion::suggestionString).collect(Collectors.toList());
    }

    @Test
    void startsListensAndStopsWhenItsOnlyClientLeavesAndLogsUsage(@TempDir Path home) throws Exception {
        // freePort closes its probe socket before returning, so the port is free at this moment
        // but not reserved until the server binds it.
        int port = TestServer.freePort();
        Process server = TestServer.startProcess(home, "-port", String.valueOf(port));
        // Connecting before this line is logged could fail. awaitLog polls every 200 ms and fails
        // the test after two minutes.
        TestServer.awaitLog(home, "Waiting new connections on port " + port);
        RemoteSuggestionService client = RemoteSuggestionService.connectTo(port);
        // One real request is sent so that the usage log written under the temporary home has
        // content to record.
        client.suggest(ExecutableInvocationContext.createAssignment("java.lang.String", "s",
                TestServer.scopeOfBar("name", "java.lang.String")));
        client.close();
        // With its only client gone, the process is expected to end by itself. exits waits up to
        // 60 seconds, kills the process either way, and the server log becomes the failure
        // message.
        assertTrue(TestServer.exits(server), TestServer.log(home));
        // user.home is set to the temporary directory, so both logs land under home/.smartassist.
        assertTrue(Files.size(home.resolve(".smartassist/assist_usage.log")) > 0);
        assertTrue(Files.exists(home.resolve(".smartassist/assist_errors.log")));
    }

    @Test
    void terminateStopsAServerWithTwoClients(@TempDir Path home) throws Exception {
        int port = TestServer.freePort();
        Process server = TestServer.startProcess(home, "-port", String.valueOf(port));
        TestServer.awaitLog(home, "Waiting new connections on port " + port);
        RemoteSuggestionService first = RemoteSuggestionService.connectTo(port);
        RemoteSuggestionService second = RemoteSuggestionService.connectTo(port);
        // TERMINATE comes from the second client while the first stays connected, so the stop must
        // not wait for every client to leave first.
        second.sendMessage(Commands.TERMINATE);
        TestServer.awaitLog(home, "Stopping HICode AI Smart Assist Server");
        // Once stopping is logged, no new connection is accepted, and connectTo is expected to
        // return null rather than throw.
        assertNull(RemoteSuggestionService.connectTo(port));
        // the server thread of a client still connected serves it until it leaves
        first.close();
        // The process is only expected to exit after the remaining client has closed.
        assertTrue(TestServer.exits(server), TestServer.log(home));
    }

    @Test
    void aPortThatIsNoNumberFallsBackToTheDefault(@TempDir Path home) throws Exception {
        Process server = TestServer.startProcess(home, "-port", "abc");
        try {
            // A non-numeric port is logged as invalid and replaced by DEFAULT_PORT. This server is
            // not expected to exit by itself, so finally kills it even when an assertion fails.
            TestServer.awaitLog(home, "Using default port " + RemoteConstants.DEFAULT_PORT);
            assertTrue(TestServer.log(home).contains("Invalid port parameter specified: abc"));
        } finally {
            server.destroyForcibly();
        }
    }

    @Test
    void malformedArgumentsDoNotStartTheServer(@TempDir Path home) throws Exception {
        // A lone "-" and a bare number without -port must each end the process before it listens.
        // Both runs share one home, and a file redirect truncates, so each check reads only the
        // current run's log.
        for (String[] args : new String[][] {{"-"}, {"9999"}}) {
            Process server = TestServer.startProcess(home, args);
            assertTrue(TestServer.exits(server), TestServer.log(home));
            assertFalse(TestServer.log(home).contains("Waiting new connections"), TestServer.log(home));
        }
    }

    @Test
    void contentAssistProposesTheLocalsAndCallsOfTheWantedType() throws Exception {
        // Uses the shared in-JVM server, so these requests go over one connection to a server that
        // the other suites also use.
        try (RemoteSuggestionService client = TestServer.connect()) {
            // a null request gets no reply and leaves the connection serving
            client.smallDocumentChange(null);
            // A null suggest request is expected to return an empty list, and changeGroup(null) to
            // report false, without closing the connection.
            assertTrue(client.suggest(null).isEmpty());
            assertFalse(client.changeGroup(null));
            // For a String target, the String local is proposed by name, and the List<String> is
            // reached through its calls, shown as list.something.
            List<String> first = texts(client.suggest(ExecutableInvocationContext.createAssignment("java.lang.String", "s",
                    TestServer.scopeOfBar("name", "java.lang.String", "list", "java.util.List<java.lang.String>"))));
            assertTrue(first.contains("name"), first.toString());
            assertTrue(first.stream().anyMatch(s -> s.startsWith("list.")), first.toString());

            // The second scope swaps name for title, so nothing from the previous request's locals
            // may linger in the proposals.
            List<String> second = texts(client.suggest(ExecutableInvocationContext.createAssignment("java.lang.String", "s",
                    TestServer.scopeOfBar("title", "java.lang.String", "list", "java.util.List<java.lang.String>"))));
            assertTrue(second.contains("title"), second.toString());
            assertFalse(second.contains("name"), second.toString());

            // the same scope object, sent again after a change, arrives as changed
            BasicScope scope = TestServer.scopeOfBar("list", "java.util.List<java.lang.String>");
            List<String> onlyList = texts(client.suggest(ExecutableInvocationContext.createAssignment("java.lang.String", "s", scope)));
            assertFalse(onlyList.contains("label"), onlyList.toString());
            // Mutates the very instance already sent once. The next reply must include label, so
            // anything kept per scope object must notice the change.
            scope.register("label", "java.lang.String", IScope.ReferenceKind.LOCAL);
            List<String> changed = texts(client.suggest(ExecutableInvocationContext.createAssignment("java.lang.String", "s", scope)));
            assertTrue(changed.contains("label"), changed.toString());
        }
    }
}
