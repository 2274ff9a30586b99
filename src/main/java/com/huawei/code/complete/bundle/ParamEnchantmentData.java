/*
 * Loads per-method statistics from the classpath resource /withWithout.txt once, into a singleton,
 * and serves them by a "class.method" key. Each line is colon-separated: class name, method name,
 * then three numbers stored as with, without and all. Reading stops at end of stream or at the
 * first line starting with '*'.
 */
package com.huawei.code.complete.bundle;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;

public class ParamEnchantmentData {

    public Stat get(@Nonnull MethodDeclaration declaration) {
        Objects.requireNonNull(declaration);
        // The key joins the declaring class name and method name, so overloads share one Stat. A
        // method with no line gives null.
        return statHashMap.get(declaration.declaringClass().getName() + "." + declaration.getName());
    }

    public static class Stat {
        public double with;
        public double without;
        public double all;

        public Stat(double with, double withOut, double all) {
            this.with = with;
            without = withOut;
            this.all = all;
        }

    }

    private Map<String, Stat> statHashMap = new HashMap<>();

    private ParamEnchantmentData() {
        String src = "/withWithout.txt";
        try (Reader reader = new InputStreamReader(ParamEnchantmentData.class.getResourceAsStream(src));
             final BufferedReader rs = new BufferedReader(reader)) {
            while (true) {
                final String s;
                s = rs.readLine();
                if (s == null) {
                    break;
                }
                // A '*' line ends the data, and any lines after it are ignored.
                if (s.charAt(0) == '*') {
                    break;
                }
                final String[] split = s.split(":");
                String className = split[0];
                String mname = split[1];
                double with = Double.parseDouble(split[2]);
                double withOut = Double.parseDouble(split[3]);
                double all = Double.parseDouble(split[4]);
                // A later line with the same class and method replaces the earlier Stat.
                statHashMap.put(className + "." + mname, new Stat(with, withOut, all));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Built during class initialization, so the resource is read on first use of this class.
     */
    private final static ParamEnchantmentData INSTANCE = new ParamEnchantmentData();

    public static ParamEnchantmentData getInstance() {
        return INSTANCE;
    }

}
