/*
 * Marker annotation for packages. It is kept only in source, is dropped at compile time and is
 * listed in generated documentation.
 */
package com.torronix.maven.common;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.PACKAGE)
@Retention(RetentionPolicy.SOURCE)
@Documented
public @interface PackageDocumented {
}
