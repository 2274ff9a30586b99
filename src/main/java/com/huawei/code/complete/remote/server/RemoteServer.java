/*
 * Entry point of the suggestion server. main sets up usage logging, reads an optional "-port N"
 * argument, warms up DL4J and the type suggestion service, opens a loopback TLS server socket,
 * then loops accepting clients, each served by its own SuggestionServerThread. The accept loop,
 * the client threads and stopServer share three static fields: the thread list, the running flag
 * and the server socket. stopServer clears the flag and then closes the socket, so the blocked
 * accept throws and the loop ends. It is reached through the TERMINATE command, or, when main runs
 * on the "main" thread, when the last client thread stops.
 */
package com.huawei.code.complete.remote.server;

import com.huawei.code.ast.usagedata.UsageDataService;
import com.huawei.code.ast.usagedata.impl.UsageDataFileReporter;
import com.huawei.code.complete.remote.handlers.RebuildLocalIndexHandler;
import com.huawei.code.complete.util.DL4JUtil;
import com.huawei.code.complete.util.FSUtil;
import com.huawei.code.inference.TypeSuggestService;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.net.ServerSocket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.threadly.concurrent.collections.ConcurrentArrayList;

/**
 * Server that allows serving suggestions in multiple threads for multiple clients.
 */
public class RemoteServer {

    private static final Logger logger = LoggerFactory.getLogger(RemoteServer.class);

    /**
     * Threads of accepted clients, added by tryAccept and removed in childThreadStopped, and read
     * while other threads change it, hence a concurrent list.
     */
    private static final List<SuggestionServerThread> SERVER_THREADS = new ConcurrentArrayList<>();

    /**
     * True only when main runs on a thread named "main"; only then does the server shut itself
     * down once its last client disconnects.
     */
    private static boolean inMainThread;
    /**
     * Starts true and is cleared by stopServer; the accept loop checks it, and tryAccept uses it
     * to tell the expected close of the socket from a real socket error.
     */
    private static final AtomicBoolean SERVER_RUNNING = new AtomicBoolean(true);

    private static ServerSocket serverSocket;

    public static void main(@Nonnull String[] args) throws Exception {
        Objects.requireNonNull(args);

        System.out.println("==============================Starting HICode AI Smart Assist Server...==============================");

        // set up usage reporter
        setupUsageReporter();

        int portId = RemoteConstants.DEFAULT_PORT;

        // Taken before any client thread exists, so childThreadStopped always sees the final
        // value.
        inMainThread = "main".equals(Thread.currentThread().getName());

        // parse PORT parameter
        Map<String, List<String>> parsedArgs = parseArgs(args);
        // parseArgs returns null for malformed arguments; the server then exits without opening a
        // socket.
        if (parsedArgs == null) {
            return;
        }
        final List<String> portParams = parsedArgs.get("port");
        int customPort = -1;
        // A missing value and a non-number both leave customPort at -1. For example "-port 9000"
        // gives 9000, while "-port abc" and "-port 0" fall back to the default.
        if (portParams != null) {
            if (portParams.isEmpty()) {
                logger.error("Invalid port parameter passed");
            } else {
                try {
                    customPort = Integer.parseInt(portParams.get(0).trim());
                } catch (NumberFormatException e) {
                    logger.error("Invalid port parameter specified: " + portParams.get(0));
                }
            }
        }
        if (customPort > 0) {
            logger.info("Using port " + customPort);
            portId = customPort;
        } else {
            logger.info("Using default port " + portId);
        }

        UsageDataService.reportInfo("Starting warming up");

        // warm up the service
        warmup();

        // open sockets
        UsageDataService.reportInfo("Starting smartassit with port " + portId);
        // Opened only after warm-up, so no client can connect before loading finishes; the socket
        // listens on the loopback address only.
        serverSocket = SocketFactory.getInstance().createServerSocket(portId);

        UsageDataService.reportInfo("Waiting new connections on port " + portId);
        // accept new clients
        while (SERVER_RUNNING.get()) {
            // Each call blocks in accept until a client connects or stopServer closes the socket.
            tryAccept(serverSocket);
        }

        System.out.println("==============================Stopping HICode AI Smart Assist Server...===============================");
    }

    /**
     * The warm-up result is only reported and printed; start-up goes on whether or not the service
     * reports itself as warmed up.
     */
    private static void warmup() {
        // warm up DL4J to make sure it can be loaded
        DL4JUtil.ensureLoad();
        UsageDataService.reportInfo("DL4JUtil loaded");

        // pre-load suggestion service
        final boolean isWarmedUp = TypeSuggestService.isWarmedUp();
        UsageDataService.reportInfo("TypeSuggestService is warmed up: " + isWarmedUp);

        System.out.println("TypeSuggestService is warmed up: " + isWarmedUp);
    }

    /**
     * Runs first in main, so the reports made during the rest of start-up go to the usage and
     * error logs in the HiCode state directory.
     */
    private static void setupUsageReporter() {
        final UsageDataService dataService = UsageDataService.getInstance();
        UsageDataFileReporter usageReporter = new UsageDataFileReporter(new File(FSUtil.getHiCodeStateDir(true), "assist_usage.log"),
                new File(FSUtil.getHiCodeStateDir(true), "assist_errors.log"));
        dataService.setUsageDataReporter(usageReporter);
    }

    private static void tryAccept(ServerSocket server) {
        try {
            // The new thread gets the accepted socket and childThreadStopped as its stop callback.
            SuggestionServerThread suggestionServerThread = new SuggestionServerThread(
                    server.accept(),
                    RemoteServer::childThreadStopped);
            UsageDataService.reportInfo("New connection accepted");
            logger.info("Remote Suggestion Server - accepted new connection");
            logger.info("Started " + suggestionServerThread.getName());
            // Registered before start, so the thread is already in the list that
            // childThreadStopped filters when it stops.
            SERVER_THREADS.add(suggestionServerThread);
            suggestionServerThread.start();
            UsageDataService.reportInfo("Suggestion thread started");
        } catch (SocketException e) {
            // When the flag is already false, this exception is the expected result of stopServer
            // closing the socket, so it is not reported.
            if (SERVER_RUNNING.get()) {
                logger.error("Socket error: ", e);
                UsageDataService.reportError(e);
            }
        } catch (IOException e) {
            UsageDataService.reportError(e);
            logger.error("I/O error: ", e);
        } catch (IllegalArgumentException exception) {
            // A failure while building the client thread is only logged; the server keeps
            // accepting.
            logger.error("Failed to initialize suggestion service: ", exception);
        }
    }


    private static void childThreadStopped(@Nonnull Thread childThread) {
        logger.info("Stopped " + childThread.getName());
        if (!inMainThread) {
            // not started in the main thread: keep the server running
            return;
        }
        // The stopping thread is counted as alive, so this matches only if the callback runs while
        // that thread is still running. For example, with clients A and B, A stopping while B
        // lives gives two alive threads and no shutdown, and B stopping after A has ended gives
        // only B, which shuts the server down.
        final List<SuggestionServerThread> aliveThreads = SERVER_THREADS.stream().filter(Thread::isAlive).collect(Collectors.toList());
        if (aliveThreads.size() == 1 && aliveThreads.get(0) == childThread) {
            // This is the last alive thread.
            // Exit the server since its only client has exit.
            logger.info("Last alive thread stopped, exiting");
            stopServer();
        }
        SERVER_THREADS.remove(childThread);
    }

    /**
     * Called by CommandsHandler when a client sends TERMINATE.
     */
    public static void terminate() {
        logger.info("Terminate command received, exiting");
        stopServer();
    }

    /**
     * Synchronized so that terminate and the last-client callback cannot run it at the same time.
     * The flag is cleared before the socket closes, so the SocketException this raises in accept
     * is treated as expected. Client threads and the index executors are told to stop before the
     * listening socket goes away.
     */
    private synchronized static void stopServer() {
        checkDeleteTempFiles();
        SERVER_RUNNING.set(false);
        UsageDataService.getInstance().getUsageDataReporter().shutdown();
        SERVER_THREADS.forEach(SuggestionServerThread::serverStoping);
        RebuildLocalIndexHandler.closeExecutors();
        try {
            serverSocket.close();
        } catch (IOException e) {
            UsageDataService.reportError(e);
        }
    }

    /**
     * Delete the temporary .jar created for shortening the classpath, if the server was started with one
     */
    private static void checkDeleteTempFiles() {
        // The launcher passes the value of "-cp" or "-classpath" on as the JVM's class path.
        RuntimeMXBean runtimeMxBean = ManagementFactory.getRuntimeMXBean();
        // When the server was launched with the classpath-only jar, the JVM class path is that
        // single jar, whose name starts with the prefix.
        File file = new File(runtimeMxBean.getClassPath());
        if (file.getName().startsWith(ArgumentsUtil.CLASSPATH_JAR_PREFIX)) {
            try {
                System.out.println("Deleting Assist Server classpath jar: " + file.getCanonicalPath());
            } catch (IOException e) {
                UsageDataService.reportError(e);
            }
            // The jar is on the running class path, so it is only marked here and removed when the
            // JVM exits.
            file.deleteOnExit();
        }
    }

    /**
     * Each "-name" starts a new option, and the plain values after it go into its list. For
     * example, "-port 9000 -x" gives {port=[9000], x=[]}. A lone "-", or a value before any
     * option, gives null. A repeated option replaces the earlier list.
     */
    private static Map<String, List<String>> parseArgs(String[] args) {
        Map<String, List<String>> paramsMap = new HashMap<>();
        List<String> options = null;
        for (String a : args) {
            if (a.startsWith("-")) {
                if (a.length() < 2) {
                    logger.error("Error at argument " + a);
                    return null;
                }
                options = new ArrayList<>();
                paramsMap.put(a.substring(1), options);
            } else if (options != null) {
                options.add(a);
            } else {
                logger.error("Illegal parameter usage");
                return null;
            }
        }
        return paramsMap;
    }

}
