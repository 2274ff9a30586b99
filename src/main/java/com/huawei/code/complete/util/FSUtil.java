/*
 * Resolves the per-user state directory, a .smartassist folder under the user.home property,
 * optionally creating it first, and returns its canonical path.
 */
package com.huawei.code.complete.util;

import com.huawei.code.ast.usagedata.UsageDataService;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.LoggerFactory;

public class FSUtil {

    public static String getHiCodeStateDir() {
        return getHiCodeStateDir(true);
    }

    public static String getHiCodeStateDir(boolean create) {

        String userHome = StringUtils.stripToEmpty(System.getProperty("user.home", ""));
        File hidden = new File(userHome);
        File hiCodeHidden = new File(hidden, ".smartassist");
        if (create) {
            try {
                // A failed mkdir is only logged and the path is still returned, so callers must
                // cope with a directory that does not exist.
                FileUtils.forceMkdir(hiCodeHidden);
            } catch (IOException e) {
                LoggerFactory.getLogger(FSUtil.class).error(e.getMessage(), e);
            }
        }
        try {
            return hiCodeHidden.getCanonicalPath();
        } catch (IOException e) {
            // An empty string means the path could not be canonicalized.
            UsageDataService.reportError(e);
            return "";
        }
    }
}
