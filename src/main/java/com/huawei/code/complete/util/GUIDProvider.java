/*
 * Supplies one installation-wide UUID, stored under the GUID key of java_assist.properties in the
 * FSUtil state directory. The first getGUID call triggers the holder's class initialization, which
 * reads the stored value and, when none is usable, generates a random one and writes it back.
 * Later calls return the cached value without touching the file.
 */
package com.huawei.code.complete.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.UUID;

import org.slf4j.LoggerFactory;

public class GUIDProvider {
    public static final String PROPERTIES_FILE_NAME = "java_assist.properties";
    public static final String GUID_PROP_ID = "GUID";

    private GUIDProvider() {
        //do nothing
    }

    /**
     * Initialization-on-demand holder: the JVM runs this static block once, on first access, and
     * class initialization is thread-safe, so concurrent first callers see the same UUID.
     */
    private static class LazyHolder {
        private static final UUID GUID;

        static {
            UUID tmp = tryGetFromFile();
            if (tmp == null) {
                tmp = UUID.randomUUID();
                // A failed save is only logged, so the next JVM start finds no value and issues a
                // different UUID.
                saveToFile(tmp);
            }
            GUID = tmp;
        }
    }

    public static UUID getGUID() {
        return LazyHolder.GUID;
    }

    /**
     * Rewrites the properties file with the GUID set, keeping any other keys already in it.
     */
    private static void saveToFile(UUID guid) {
        Properties properties = new Properties();
        File propertiesFile = new File(FSUtil.getHiCodeStateDir(), PROPERTIES_FILE_NAME);

        if (propertiesFile.exists()) {
            try (InputStream in = new BufferedInputStream(new FileInputStream(propertiesFile))) {
                // If this read fails the properties stay empty, and the write below replaces the
                // file with just the GUID entry.
                properties.load(in);
            } catch (IOException e) {
                try {
                    LoggerFactory.getLogger(GUIDProvider.class)
                            .error("Error reading HI-Code AI Assist properties file: " + propertiesFile.getCanonicalPath());
                } catch (IOException internalException) {
                    LoggerFactory.getLogger(GUIDProvider.class).error(internalException.getMessage());
                }
            }
        }
        properties.setProperty(GUID_PROP_ID, guid.toString());

        try (OutputStream out = new FileOutputStream(propertiesFile)) {
            properties.store(out, "");
        } catch (IOException e) {
            try {
                LoggerFactory.getLogger(GUIDProvider.class)
                        .error("Error reading HI-Code AI Assist properties file: " + propertiesFile.getCanonicalPath());
            } catch (IOException internalException) {
                LoggerFactory.getLogger(GUIDProvider.class).error(internalException.getMessage());
            }
        }
    }

    /**
     * Returns null when the file is absent, lacks the key, or cannot be read or parsed, which
     * sends the holder down the generate-and-save path.
     */
    private static UUID tryGetFromFile() {
        File propertiesFile = new File(FSUtil.getHiCodeStateDir(), PROPERTIES_FILE_NAME);

        if (propertiesFile.exists()) {
            try (InputStream in = new BufferedInputStream(new FileInputStream(propertiesFile))) {
                Properties properties = new Properties();
                properties.load(in);
                String guidStr = properties.getProperty(GUID_PROP_ID);
                // A malformed value makes UUID.fromString throw IllegalArgumentException, which
                // this catch handles like an unreadable file.
                return guidStr == null ? null : UUID.fromString(guidStr);
            } catch (IOException | IllegalArgumentException e) {
                try {
                    LoggerFactory.getLogger(GUIDProvider.class)
                            .error("Error reading HI-Code AI Assist properties file: " + propertiesFile.getCanonicalPath());
                } catch (IOException internalException) {
                    LoggerFactory.getLogger(GUIDProvider.class).error(internalException.getMessage());
                }
            }
        }
        return null;
    }

}
