/*
 * Evaluates configuration expressions for Plexus component configuration. An optional SpEL pass
 * over #{...} templates runs first, followed by ${...} resolution through TemplateResolver against
 * a single TemplateEvaluationContext. It also resolves relative files against that context's base
 * directory.
 */
package com.torronix.maven.common.configuration;

import java.io.File;
import java.util.Properties;

import org.apache.maven.execution.MavenSession;
import org.apache.maven.project.MavenProject;
import org.codehaus.plexus.component.configurator.expression.ExpressionEvaluationException;
import org.codehaus.plexus.component.configurator.expression.TypeAwareExpressionEvaluator;

class MavenExpressionEvaluator implements TypeAwareExpressionEvaluator {

    private final TemplateResolver templateResolver = new TemplateResolver();
    private final TemplateEvaluationContext context;
    private final SpelExpressionEvaluator springEvaluator;

    /**
     * The two factories differ only in whether a SpEL evaluator is attached; without one,
     * expressions go straight to template resolution.
     */
    static MavenExpressionEvaluator create(TemplateEvaluationContext context) {
        return new MavenExpressionEvaluator(context, new SpelExpressionEvaluator());
    }

    static MavenExpressionEvaluator createWithoutSpring(TemplateEvaluationContext context) {
        return new MavenExpressionEvaluator(context, null);
    }

    /**
     * The project is null for the session-wide configuration.
     */
    MavenExpressionEvaluator(MavenSession session, MavenProject project) {
        this(new TemplateEvaluationContext(session, project), null);
    }

    /**
     * The merged active-profile, project, user and system properties.
     */
    static Properties getProperties(MavenSession session, MavenProject project) {
        return new TemplateEvaluationContext(session, project).getProperties();
    }

    private MavenExpressionEvaluator(TemplateEvaluationContext context, SpelExpressionEvaluator springEvaluator) {
        this.context = context;
        this.springEvaluator = springEvaluator;
    }

    public Object evaluate(String expr) throws ExpressionEvaluationException {
        return evaluate(expr, null);
    }

    /**
     * A null expression yields null. SpEL runs first, and only a String result goes on to ${...}
     * resolution, so a SpEL expression that produces a number or an object is returned as is. The
     * type hint is passed to the resolver, which uses it to discard object results of the wrong
     * type. Any failure is wrapped in an ExpressionEvaluationException.
     */
    public Object evaluate(String expression, Class<?> type) throws ExpressionEvaluationException {
        if (expression == null) {
            return null;
        }
        try {
            Object value = expression;
            if (springEvaluator != null) {
                value = springEvaluator.evaluateSpel(expression, context);
            }
            if (value instanceof String) {
                value = templateResolver.evaluateTemplate((String) value, type, context);
            }
            return value;
        } catch (Exception e) {
            throw new ExpressionEvaluationException("Error evaluating expression: " + expression, e);
        }
    }

    /**
     * Null and absolute files are returned unchanged. A relative path is joined to the context
     * base directory and normalized: with basedir /work/app, target/../out becomes /work/app/out.
     */
    public File alignToBaseDirectory(File file) {
        if (file != null && !file.isAbsolute()) {
            // we don't want "/foo/bar" to be rewritten to "C:\foo\bar"
            if (file.getPath().startsWith(File.separator)) {
                return file.getAbsoluteFile();
            } else {
                return new File(new File(context.getBasedir(), file.getPath()).toURI().normalize()).getAbsoluteFile();
            }
        }

        return file;
    }

}
