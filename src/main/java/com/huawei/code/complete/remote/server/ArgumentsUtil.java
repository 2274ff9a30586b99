package com.huawei.code.complete.remote.server;

import com.huawei.code.ast.usagedata.UsageDataService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.io.FileUtils;

/**
 * Utility to create java launch arguments
 */
public class ArgumentsUtil {

    /**
     * Name prefix of the temporary classpath-only jar. RemoteServer.checkDeleteTempFiles finds the
     * jar to delete by this prefix, so both must use the same value.
     */
    static final String CLASSPATH_JAR_PREFIX = "assistserver-classpathOnly-";

    /**
     * How to shorten the classpath
     */
    public enum ClasspathShorteningMode {
        /**
         * Do not shorten classpath. May lead to error if the classpath is too long
         */
        NO_SHORTEN,

        /**
         * Add classpath wildcard
         */
        WILDCARD,

        /**
         * Create a classpath-only jar with manifest 'Class-Path' classpath.
         */
        CLASSPATH_JAR,
    }

    /**
     * Create arguments to launch a java class
     *
     * @param clazz             class to launch
     * @param jvmArgs           JVM arguments
     * @param args              program arguments
     * @param additionalLibPath path of .jar libraries no included in source classpath
     * @return commands to pass to java
     */
    public static List<String> createArguments(@Nonnull Class<?> clazz, @Nonnull List<String> jvmArgs, @Nonnull List<String> args, @Nullable File additionalLibPath) {
        // This overload always uses WILDCARD shortening.
        Objects.requireNonNull(args);
        Objects.requireNonNull(jvmArgs);
        Objects.requireNonNull(clazz);
        return createArguments(clazz, jvmArgs, args, additionalLibPath, ClasspathShorteningMode.WILDCARD);
    }

    /**
     * Create arguments to launch a java class
     *
     * @param clazz                 class to launch
     * @param jvmArgs               JVM arguments
     * @param args                  program arguments
     * @param additionalLibPath     path of .jar libraries no included in source classpath
     * @param classpathShorteningMode mode of shortening the classpath
     * @return commands to pass to java
     */
    public static List<String> createArguments(@Nonnull Class<?> clazz, @Nonnull List<String> jvmArgs, @Nonnull List<String> args, @Nullable File additionalLibPath, @Nullable ClasspathShorteningMode classpathShorteningMode) {
        Objects.requireNonNull(args);
        Objects.requireNonNull(jvmArgs);
        Objects.requireNonNull(clazz);

        // The child process runs with the same Java runtime as this JVM, found under java.home.
        final String javaHome = System.getProperty("java.home");
        final String javaBin = javaHome + File.separator + "bin" + File.separator + "java";

        String classpath = "";

        // With a null library folder the classpath stays empty and no library entries are added.
        if (additionalLibPath != null) {
            if (classpathShorteningMode == ClasspathShorteningMode.WILDCARD) {
                String suffix = "";
                try {
                    suffix = additionalLibPath.getCanonicalPath();
                } catch (IOException e) {
                    UsageDataService.reportError(e);
                }
                if (!suffix.endsWith("/") && !suffix.endsWith("\\")) {
                    suffix += "/";
                }
                suffix += "*";
                classpath += suffix;
            } else {
                // NO_SHORTEN, CLASSPATH_JAR and a null mode all list each .jar explicitly. Entries
                // are joined by the platform path separator, e.g. "/a/x.jar:/a/y.jar" on Unix.
                final File[] jars = additionalLibPath.listFiles(file -> file.getName().endsWith(".jar"));
                assert jars != null;
                String additionalClasspath = Arrays.stream(jars)
                        .map(File::getAbsolutePath)
                        .collect(Collectors.joining(File.pathSeparator));
                classpath += additionalClasspath;
            }
        }

        final String className = clazz.getName();

        List<String> command = new ArrayList<>();
        command.add(javaBin);
        command.addAll(jvmArgs);
        command.add("-cp");
        // The full list goes into the manifest of a single jar, so the command line carries only
        // that one path.
        if (classpathShorteningMode == ClasspathShorteningMode.CLASSPATH_JAR) {
            final File classpathOnlyJar = createClasspathOnlyJar(FileUtils.getTempDirectoryPath(), classpath);
            try {
                command.add(classpathOnlyJar.getCanonicalPath());
            } catch (IOException e) {
                UsageDataService.reportError(e);
            }
        } else {
            command.add(classpath);
        }
        command.add(className);
        command.addAll(args);
        return command;
    }

    /**
     * Writes a jar with no entries whose manifest Class-Path lists the given classpath. Manifest
     * Class-Path entries resolve against the jar's own folder, so each entry is made relative to
     * parentFolder where possible. I/O failures come out as RuntimeException, so createArguments
     * throws rather than returning a command.
     */
    private static File createClasspathOnlyJar(String parentFolder, String classpath) {
        try {
            File jarFile = new File(parentFolder, CLASSPATH_JAR_PREFIX + System.currentTimeMillis() + ".jar");
            final StringBuilder manifestClasspath = new StringBuilder();
            final String[] classpathArray = classpath.split(File.pathSeparator);
            for (int i = 0; i < classpathArray.length; i++) {
                if (i != 0) {
                    manifestClasspath.append(' ');
                }
                final Path source = Paths.get(parentFolder);
                final Path target = Paths.get(classpathArray[i]);
                // Path.relativize needs a common root. On Windows, paths on different drives have
                // different roots.
                if (source.getRoot().equals(target.getRoot())) {
                    Path relativePath = source.relativize(target);
                    manifestClasspath.append(new URI(null, null, relativePath.toString().replace(File.separatorChar, '/'), null).getRawPath());
                } else {
                    // The temp folder has a path root different from the target path,
                    // so no relative path exists: use the absolute file URL.
                    manifestClasspath.append(target.toUri().toString());
                }
            }
            final Manifest manifest = new Manifest();
            manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
            manifest.getMainAttributes().put(Attributes.Name.CLASS_PATH, manifestClasspath.toString());

            // Only the manifest, written by the constructor, matters; the jar body stays empty.
            try (JarOutputStream target = new JarOutputStream(new FileOutputStream(jarFile), manifest)) {
                // Do nothing
            }
            return jarFile;
        } catch (IOException | URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }

}
