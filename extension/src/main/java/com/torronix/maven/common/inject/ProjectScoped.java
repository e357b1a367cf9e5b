/*
 * Marks types or provider methods whose instances are shared per Maven project; ScopeModule binds
 * it to ProjectScope.
 */
package com.torronix.maven.common.inject;

import com.google.inject.ScopeAnnotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@ScopeAnnotation
@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface ProjectScoped {
}
