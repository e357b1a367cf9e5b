/*
 * Produces a value for a key, optional target type and context; it may return null or throw.
 */
package com.torronix.maven.common.configuration;

import com.torronix.scan.eventmodel.Nullable;

interface TemplateFunction<T extends MavenTemplateEvaluationContext> {
    @Nullable
    Object apply(String key, @Nullable Class<?> type, T context) throws Exception;
}
