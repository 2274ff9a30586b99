/*
 * Tests the usage reporters end to end. A loopback HttpServer acts as the usage and error
 * endpoints, and await polls the collected lists until the expected posts arrive, because posts
 * land on other threads. One test checks that each kind of report reaches its own endpoint.
 * Another checks that a post which cannot be delivered is dropped without stopping later ones. The
 * last checks that the composite reporter forwards every report to each child, and that the
 * children keep errors apart from usage.
 */
package com.huawei.code.ast.usagedata.impl;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.huawei.code.ast.usagedata.CompositeUsageDataReporter;
import com.huawei.code.complete.context.ExecutableInvocationContext;
import com.huawei.code.complete.remote.server.TestServer;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;

class UsageReportersTest {

    /**
     * Polls every 20 ms. If ten seconds pass with the condition still false, the assertion fails
     * with the shown value as its message, so a timeout prints what was collected.
     */
    private static void await(BooleanSupplier condition, Object shown) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, String.valueOf(shown));
            Thread.sleep(20);
        }
    }

    /**
     * A request context for assigning a java.lang.String to s in the scope from
     * TestServer.scopeOfBar. Its type name is what the request check looks for.
     */
    private static ExecutableInvocationContext assignment() {
        return ExecutableInvocationContext.createAssignment("java.lang.String", "s", TestServer.scopeOfBar());
    }

    /** A listener on loopback that keeps the "dataString" of every JSON body posted to /usage or /errors. */
    private static HttpServer listener(List<String> usage, List<String> errors) throws Exception {
        // Port 0 lets the system pick a free port, and backlog 0 takes the default. url() reads
        // the chosen port back from the server address.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        for (String path : new String[] {"/usage", "/errors"}) {
            List<String> target = path.equals("/usage") ? usage : errors;
            // Each context captures its own target list from the loop, so /usage posts never land
            // in errors.
            server.createContext(path, exchange -> {
                JsonObject body = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(),
                        StandardCharsets.UTF_8)).getAsJsonObject();
                // Every post must carry a non-empty userId. If this assertion fails it throws
                // inside the handler before the add, so nothing is recorded and the waiting test
                // times out.
                assertFalse(body.get("userId").getAsString().isEmpty());
                target.add(body.get("dataString").getAsString());
                // Status 200 with length -1 sends no response body.
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
            });
        }
        server.start();
        return server;
    }

    private static String url(HttpServer server, String path) {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + path;
    }

    @Test
    void restReporterPostsUsageAndErrorsToItsUrls() throws Exception {
        List<String> usage = new CopyOnWriteArrayList<>();
        List<String> errors = new CopyOnWriteArrayList<>();
        HttpServer server = listener(usage, errors);
        try {
            UsageDataRESTReporter reporter = new UsageDataRESTReporter(url(server, "/usage"), url(server, "/errors"));
            reporter.reportRequest(assignment());
            reporter.reportError(new IllegalStateException("index failed"));
            // Two usage posts are expected: the session start, then the request.
            await(() -> usage.size() == 2 && errors.size() == 1, usage + " " + errors);
            assertTrue(usage.get(0).contains("Session started"), usage.toString());
            assertTrue(usage.get(1).startsWith(AbstractUsageDataReporter.REQUEST_PREFIX) && usage.get(1).contains("java.lang.String"),
                    usage.toString());
            assertTrue(errors.get(0).contains("IllegalStateException: index failed"), errors.toString());
            reporter.shutdown();
        } finally {
            server.stop(0);
        }
    }

    @Test
    void aReportThatCannotBePostedIsDroppedAndLaterReportsStillGo() throws Exception {
        int closedPort;
        // Binding and then closing a socket yields a loopback port that nothing listens on, so
        // posts sent there fail to connect.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        List<String> usage = new CopyOnWriteArrayList<>();
        List<String> errors = new CopyOnWriteArrayList<>();
        HttpServer server = listener(usage, errors);
        try {
            UsageDataRESTReporter reporter = new UsageDataRESTReporter(url(server, "/usage"),
                    "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + closedPort + "/errors");
            reporter.reportError("nobody listens");
            reporter.reportInfo("after the failure");
            // Waiting on the info report, sent after the failed error, shows the failure did not
            // stop later posts. Errors staying empty then shows the undeliverable error was
            // dropped rather than sent elsewhere.
            await(() -> usage.contains(AbstractUsageDataReporter.INFO_PREFIX + "after the failure"), usage);
            assertTrue(errors.isEmpty(), errors.toString());
            reporter.shutdown();
            // no error URL at all: each error fails alone, however many there are
            UsageDataRESTReporter noErrorUrl = new UsageDataRESTReporter(url(server, "/usage"), null);
            // its session start is posted first, so all 100 slots are free for the errors
            await(() -> Collections.frequency(usage, usage.get(0)) == 2, usage);
            // None of these errors has a URL. If failures blocked the reporter, the info report
            // below would never arrive and the await would time out.
            for (int i = 0; i < 100; i++) {
                noErrorUrl.reportError("nowhere to go");
            }
            // sent again until the failed posts are done, so no slot is taken by a post still queued
            await(() -> {
                // reportInfo runs on every poll, so the text may be posted several times; contains
                // needs only one copy.
                noErrorUrl.reportInfo("after the errors");
                return usage.contains(AbstractUsageDataReporter.INFO_PREFIX + "after the errors");
            }, usage);
            noErrorUrl.shutdown();
        } finally {
            server.stop(0);
        }
    }

    @Test
    void compositeHandsEachReportToAllItsChildrenWhichKeepThemForReading() throws Exception {
        UsageDataStringReporter first = new UsageDataStringReporter();
        UsageDataStringReporter second = new UsageDataStringReporter();
        CompositeUsageDataReporter composite = new CompositeUsageDataReporter(first, second);
        ExecutableInvocationContext context = assignment();
        composite.reportRequest(context);
        composite.reportResult(context, List.of("name", "name.trim()"));
        composite.reportInfo("index ready");
        composite.reportError("no bundle");
        for (UsageDataStringReporter child : new UsageDataStringReporter[] {first, second}) {
            // Children may receive reports on other threads, so each child is polled until its
            // result line shows before the other lines are checked.
            await(() -> child.getUsage().contains(AbstractUsageDataReporter.RESULT_PREFIX), child.getUsage());
            String usage = child.getUsage();
            assertTrue(usage.contains(AbstractUsageDataReporter.REQUEST_PREFIX + "{"), usage);
            // the context is the one of the request before, so only the suggestions follow
            assertTrue(usage.contains(AbstractUsageDataReporter.RESULT_PREFIX + "name,name.trim()"), usage);
            assertTrue(usage.contains(AbstractUsageDataReporter.INFO_PREFIX + "index ready"), usage);
            // Errors are kept only in getErrors: the error text must be absent from usage and must
            // end the errors string.
            assertFalse(usage.contains("no bundle"), usage);
            assertTrue(child.getErrors().endsWith("no bundle"), child.getErrors());
        }
        composite.shutdown();
    }
}
