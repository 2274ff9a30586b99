package com.huawei.code.complete.remote.server;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.code.complete.context.BasicScope;
import com.huawei.code.complete.context.IScope;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Starts the real RemoteServer for tests: once per test JVM on a background thread, or as a
 * process of its own, as an IDE does.
 */
public final class TestServer {
    private static int port = -1;

    private TestServer() {
    }

    /** The port of the server that runs in this JVM, started on first use. */
    static synchronized int port() throws Exception {
        if (port < 0) {
            port = freePort();
            String[] args = {"-port", String.valueOf(port)};
            Thread server = new Thread(() -> {
                try {
                    RemoteServer.main(args);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }, "test-server");
            server.setDaemon(true);
            server.start();
            long end = System.currentTimeMillis() + 120_000;
            while (!reachable(port) && System.currentTimeMillis() < end) {
                Thread.sleep(200);
            }
        }
        return port;
    }

    public static RemoteSuggestionService connect() throws Exception {
        RemoteSuggestionService client = RemoteSuggestionService.connectTo(port());
        assertNotNull(client);
        return client;
    }

    private static boolean reachable(int p) {
        try {
            RemoteSuggestionService client = RemoteSuggestionService.connectTo(p);
            if (client != null) {
                client.close();
                return true;
            }
        } catch (IOException e) {
            // not up yet
        }
        return false;
    }

    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Starts the server in a process of its own, its output going to home/server.log. */
    static Process startProcess(Path home, String... args) throws IOException {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"), RemoteServer.class.getName()));
        command.addAll(List.of(args));
        return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(home.resolve("server.log").toFile()).start();
    }

    static String log(Path home) throws IOException {
        Path log = home.resolve("server.log");
        return Files.exists(log) ? Files.readString(log) : "";
    }

    /** Waits until the process has logged the text, or fails. */
    static void awaitLog(Path home, String text) throws Exception {
        long end = System.currentTimeMillis() + 120_000;
        while (!log(home).contains(text)) {
            assertTrue(System.currentTimeMillis() < end, "not logged: " + text + "\n" + log(home));
            Thread.sleep(200);
        }
    }

    static boolean exits(Process process) throws InterruptedException {
        boolean exited = process.waitFor(60, TimeUnit.SECONDS);
        process.destroyForcibly();
        return exited;
    }

    /** The scope of void methodName() in the given class, with the given locals (name, type). */
    public static BasicScope scopeIn(String className, String methodName, String... localNamesAndTypes) {
        BasicScope scope = new BasicScope();
        scope.setPackageName(className.substring(0, className.lastIndexOf('.')));
        scope.setClazzName(className);
        scope.registerMethod("void", methodName);
        for (int i = 0; i < localNamesAndTypes.length; i += 2) {
            scope.register(localNamesAndTypes[i], localNamesAndTypes[i + 1], IScope.ReferenceKind.LOCAL);
        }
        return scope;
    }

    /** The scope of void bar() in class com.example.Foo, with the given locals (name, type). */
    public static BasicScope scopeOfBar(String... localNamesAndTypes) {
        BasicScope scope = new BasicScope();
        scope.setPackageName("com.example");
        scope.setClazzName("com.example.Foo");
        scope.registerMethod("void", "bar");
        scope.register("this", "com.example.Foo", IScope.ReferenceKind.FIELD);
        for (int i = 0; i < localNamesAndTypes.length; i += 2) {
            scope.register(localNamesAndTypes[i], localNamesAndTypes[i + 1], IScope.ReferenceKind.LOCAL);
        }
        return scope;
    }
}
