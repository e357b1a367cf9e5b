package com.torronix.scan.eventmodel;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.FIELD})
@Documented
public @interface MavenExtensionVersion {

    /**
     * The first extension version with the annotated type or constant; empty where the annotation names none.
     */
    String since() default "";

    /**
     * The last extension version with it; empty where it is still current.
     */
    String until() default "";
}
