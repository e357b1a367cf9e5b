/*
 * Strategy that turns a template string into a value, given an evaluation context; it may return
 * null.
 */
package com.torronix.maven.common.configuration;

import com.torronix.scan.eventmodel.Nullable;

interface TemplateEvaluator<T extends MavenTemplateEvaluationContext> {
    @Nullable
    Object evaluate(String template, @Nullable Class<?> type, T context) throws Exception;
}
