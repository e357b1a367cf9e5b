package com.torronix.maven.internal.cache.mojo.config;

/**
 * Compares mojo classes by name, since a plugin's classes live in the plugin's own class loader.
 */
public final class MojoClasses {

    private MojoClasses() {
    }

    /**
     * True when the class or one of its superclasses has the given name.
     */
    public static boolean isClass(String className, Class<?> type) {
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            if (current.getName().equals(className)) {
                return true;
            }
        }
        return false;
    }
}
