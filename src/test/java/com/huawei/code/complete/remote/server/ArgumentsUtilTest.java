/*
 * Tests ArgumentsUtil's launch command for RemoteServer in two ways: by starting the server from a
 * folder of jars that mirrors the test's own classpath, and by comparing the exact command lines
 * each ClasspathShorteningMode produces. libFolder builds the shared lib folder once, before any
 * test runs. start launches a command with its output in a log file and waits for the server's
 * listening message. The start tests connect once and then expect the process to exit.
 */
package com.huawei.code.complete.remote.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.code.complete.remote.server.ArgumentsUtil.ClasspathShorteningMode;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ArgumentsUtilTest {

    /**
     * Static, so one folder is shared by every test of the class and already exists when libFolder
     * runs.
     */
    @TempDir
    static Path shared;
    private static File lib;

    /**
     * The project's own classpath as an IDE plug-in ships it: one folder of jars, the project's
     * classes packed into one of them, each library linked in.
     */
    @BeforeAll
    static void libFolder() throws Exception {
        Path folder = Files.createDirectory(shared.resolve("lib"));
        // The location RemoteServer was loaded from: the folder of compiled main classes, which is
        // walked and packed into one jar.
        Path classes = Paths.get(RemoteServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(folder.resolve("code-complete.jar")));
             Stream<Path> files = Files.walk(classes)) {
            // Each regular file becomes an entry named by its path relative to that folder, with
            // the platform separator replaced by '/', as jar entries require.
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                jar.putNextEntry(new JarEntry(classes.relativize(file).toString().replace(File.separatorChar, '/')));
                Files.copy(file, jar);
                jar.closeEntry();
            }
        }
        // Each jar on the test classpath is linked into the folder by its file name; folder
        // entries are not linked.
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            Path library = Paths.get(entry).toAbsolutePath();
            // A name already present is skipped, since createSymbolicLink fails on an existing
            // path; the first jar of a name is kept.
            if (entry.endsWith(".jar") && !Files.exists(folder.resolve(library.getFileName()))) {
                Files.createSymbolicLink(folder.resolve(library.getFileName()), library);
            }
        }
        lib = folder.toFile();
    }

    /** Starts the command as an IDE does, its output going to home/server.log, and waits until it listens. */
    private static Process start(List<String> command, Path home, int port) throws Exception {
        // Standard error is merged into standard output, and both go to server.log under home,
        // which awaitLog and log read.
        Process server = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(home.resolve("server.log").toFile()).start();
        try {
            // If the listening message never appears, the process is killed before the error is
            // passed on, so no server is left running.
            TestServer.awaitLog(home, "Waiting new connections on port " + port);
        } catch (Throwable e) {
            server.destroyForcibly();
            throw e;
        }
        return server;
    }

    @Test
    void theLaunchCommandForTheProjectsClasspathStartsTheServer(@TempDir Path home) throws Exception {
        int port = TestServer.freePort();
        // The JVM options come before the classpath and the program arguments after the main
        // class; the port is the one start waits for.
        List<String> command = ArgumentsUtil.createArguments(RemoteServer.class, List.of("-Duser.home=" + home),
                List.of("-port", String.valueOf(port)), lib);
        Process server = start(command, home, port);
        // One connection, opened and closed, after which the server is expected to exit.
        RemoteSuggestionService.connectTo(port).close();
        assertTrue(TestServer.exits(server), TestServer.log(home));
    }

    @Test
    void aServerStartedThroughAClasspathJarDeletesThatJarWhenItStops(@TempDir Path home) throws Exception {
        int port = TestServer.freePort();
        List<String> command = ArgumentsUtil.createArguments(RemoteServer.class, List.of("-Duser.home=" + home),
                List.of("-port", String.valueOf(port)), lib, ClasspathShorteningMode.CLASSPATH_JAR);
        // The value after "-cp" is the path of the generated classpath jar, which exists before
        // the server starts.
        File classpathJar = new File(command.get(command.indexOf("-cp") + 1));
        assertTrue(classpathJar.isFile(), command.toString());
        try {
            Process server = start(command, home, port);
            RemoteSuggestionService.connectTo(port).close();
            assertTrue(TestServer.exits(server), TestServer.log(home));
            // The server removes the classpath jar as it stops; the finally block cleans up only
            // if it did not.
            assertFalse(classpathJar.exists(), TestServer.log(home));
        } finally {
            Files.deleteIfExists(classpathJar.toPath());
        }
    }

    @Test
    void eachShorteningModePutsTheLibraryJarsOnTheClasspathItsOwnWay(@TempDir Path dir) throws Exception {
        // Two empty files named as jars and one text file; only the .jar names are expected on a
        // classpath.
        Path jars = Files.createDirectory(dir.resolve("lib"));
        Files.writeString(jars.resolve("a.jar"), "");
        Files.writeString(jars.resolve("b.jar"), "");
        Files.writeString(jars.resolve("readme.txt"), "");
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        String main = RemoteServer.class.getName();

        assertEquals(List.of(java, "-Xmx1g", "-cp", jars.toRealPath() + "/*", main, "-port", "9999"),
                ArgumentsUtil.createArguments(RemoteServer.class, List.of("-Xmx1g"), List.of("-port", "9999"), jars.toFile()));
        assertEquals(List.of(java, "-cp", jars.toRealPath() + "/*", main),
                ArgumentsUtil.createArguments(RemoteServer.class, List.of(), List.of(), jars.toFile(), ClasspathShorteningMode.WILDCARD));

        List<String> noShorten = ArgumentsUtil.createArguments(RemoteServer.class, List.of(), List.of(), jars.toFile(),
                ClasspathShorteningMode.NO_SHORTEN);
        // With NO_SHORTEN the third element is the list of jars, checked apart because its order
        // is not fixed.
        assertEquals(List.of(java, "-cp", main), List.of(noShorten.get(0), noShorten.get(1), noShorten.get(3)));
        // The jars are split on the path separator and sorted; readme.txt is left out.
        assertEquals(List.of(jars.resolve("a.jar").toString(), jars.resolve("b.jar").toString()),
                Stream.of(noShorten.get(2).split(File.pathSeparator)).sorted().collect(Collectors.toList()));

        // without a library folder nothing is put on the classpath
        assertEquals(List.of(java, "-cp", "", main), ArgumentsUtil.createArguments(RemoteServer.class, List.of(), List.of(), null,
                ClasspathShorteningMode.NO_SHORTEN));

        List<String> viaJar = ArgumentsUtil.createArguments(RemoteServer.class, List.of(), List.of(), jars.toFile(),
                ClasspathShorteningMode.CLASSPATH_JAR);
        // Index 2 is the -cp value, here the path of the classpath jar.
        File classpathJar = new File(viaJar.get(2));
        try (JarFile jar = new JarFile(classpathJar)) {
            assertTrue(classpathJar.getName().startsWith(ArgumentsUtil.CLASSPATH_JAR_PREFIX), classpathJar.getName());
            List<Path> entries = new ArrayList<>();
            // The manifest's Class-Path attribute holds the jars as space-separated entries.
            for (String entry : jar.getManifest().getMainAttributes().getValue(Attributes.Name.CLASS_PATH).split(" ")) {
                // each entry is relative to the folder of the classpath jar
                entries.add(classpathJar.getParentFile().toPath().resolve(entry).normalize());
            }
            // Sorted because the order of the entries is not fixed.
            entries.sort(null);
            assertEquals(List.of(jars.resolve("a.jar"), jars.resolve("b.jar")), entries);
        } finally {
            Files.delete(classpathJar.toPath());
        }

        // a folder name with a space is written as a URL path, the form a manifest's Class-Path is read in
        Path spaced = Files.createDirectory(dir.resolve("my lib"));
        Files.writeString(spaced.resolve("c.jar"), "");
        File spacedJar = new File(ArgumentsUtil.createArguments(RemoteServer.class, List.of(), List.of(), spaced.toFile(),
                ClasspathShorteningMode.CLASSPATH_JAR).get(2));
        try (JarFile jar = new JarFile(spacedJar)) {
            String entry = jar.getManifest().getMainAttributes().getValue(Attributes.Name.CLASS_PATH);
            // Resolving against the folder's URI decodes escapes such as %20, so the entry must
            // lead back to the real path of c.jar.
            assertEquals(spaced.resolve("c.jar"), Paths.get(spacedJar.getParentFile().toURI().resolve(entry)));
        } finally {
            Files.delete(spacedJar.toPath());
        }
    }
}
