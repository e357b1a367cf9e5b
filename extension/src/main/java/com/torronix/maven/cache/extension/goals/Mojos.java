package com.torronix.maven.cache.extension.goals;

import java.lang.reflect.Method;

import org.apache.maven.plugin.Mojo;

/**
 * Tells mojo lookups and their execute method apart from everything else a plugin manager hands
 * out.
 */
public final class Mojos {

    private Mojos() {
    }

    public static boolean isMojoType(Class<?> type) {
        return Mojo.class.equals(type);
    }

    public static boolean isExecuteMethod(Method method) {
        return method.getName().equals("execute") && method.getParameterCount() == 0;
    }
}
