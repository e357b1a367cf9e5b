/*
 * Resolves ${...} templates against a TemplateEvaluationContext. A string that is exactly one
 * ${expr} is looked up as a session, project/pom or basedir path, then as a property, and the
 * resulting value is itself resolved again. Any other string is interpolated from left to right,
 * with each ${...} segment resolved through this same method.
 */
package com.torronix.maven.common.configuration;

import com.torronix.maven.extension.internal.dep.com.google.common.primitives.Primitives;

import org.codehaus.plexus.component.configurator.expression.ExpressionEvaluationException;
import org.codehaus.plexus.util.introspection.ReflectionValueExtractor;

class TemplateResolver {

    public Object evaluateTemplate(String template, Class<?> type, TemplateEvaluationContext context) throws ExpressionEvaluationException {
        String expression = stripExpressionDelimiters(template);
        // Reached when the template is not a single wrapped expression, for example a-${x}-b, or
        // ${a}${b}, where the first } is not the final character.
        if (expression.equals(template)) {
            int index = template.indexOf("${");
            if (index >= 0) {
                int lastIndex = template.indexOf('}', index);
                if (lastIndex >= 0) {
                    // interpolate expression in place
                    String retVal = template.substring(0, index);
                    // A doubled dollar escapes the expression: $${x} yields ${x}, because the
                    // leading $ is already in retVal and the braces are copied literally.
                    if (index > 0 && template.charAt(index - 1) == '$') {
                        retVal += template.substring(index + 1, lastIndex + 1);
                    } else {
                        // A segment that cannot be resolved is kept in its original ${...} form.
                        // With x=1 and y unset, a-${x}-${y} yields a-1-${y}.
                        Object subResult = evaluateTemplate(template.substring(index, lastIndex + 1), null, context);
                        if (subResult != null) {
                            retVal += subResult;
                        } else {
                            retVal += "$" + template.substring(index + 1, lastIndex + 1);
                        }
                    }

                    retVal += evaluateTemplate(template.substring(lastIndex + 1), null, context);
                    return retVal;
                }
            }

            // treat it as a constant
            if (expression.contains("$$")) {
                return expression.replace("$$", "$");
            }

            return expression;
        }

        Object value = null;
        if ("session".equals(expression)) {
            value = context.getSession();
        } else if (expression.startsWith("session")) {
            value = evaluateExpression(expression, context.getSession());
        } else if (expression.startsWith("project") || (expression.startsWith("pom") && context.getProject() != null)) {
            value = evaluateExpression(expression, context.getProject());
        } else if ("basedir".equals(expression)) {
            value = context.getBasedir();
        } else if (expression.startsWith("basedir")) {
            int pathSeparator = expression.indexOf('/');
            if (pathSeparator > 0) {
                value = context.getBasedir() + expression.substring(pathSeparator);
            }
        }

        // A non-String result that does not fit the requested type is discarded, so the property
        // lookup gets a chance. String results are kept whatever the type.
        if (value != null && type != null) {
            if (!(value instanceof String) && !isAssignableValue(type, value)) {
                value = null;
            }
        }

        if (value == null) {
            value = context.getProperties().getProperty(expression);
        }

        // Values that themselves contain ${ are resolved recursively, keeping any literal prefix.
        // With a=x-${b} and b=1, ${a} yields x-1.
        if (value instanceof String) {
            String val = (String) value;
            int exprStartDelimiter = val.indexOf("${");
            if (exprStartDelimiter >= 0) {
                if (exprStartDelimiter > 0) {
                    value = val.substring(0, exprStartDelimiter) + evaluateTemplate(val.substring(exprStartDelimiter), null, context);
                } else {
                    value = evaluateTemplate(val.substring(exprStartDelimiter), null, context);
                }
            }
        }

        return value;
    }

    /**
     * A / separates object navigation from a literal path suffix. For example,
     * project.build.directory/classes extracts project.build.directory reflectively and appends
     * /classes to its string form.
     */
    private static Object evaluateExpression(String expression, Object target) throws ExpressionEvaluationException {
        try {
            int pathSeparator = expression.indexOf('/');
            Object value;
            if (pathSeparator > 0) {
                String pathExpression = expression.substring(0, pathSeparator);
                value = ReflectionValueExtractor.evaluate(pathExpression, target);
                value = value + expression.substring(pathSeparator);
            } else {
                value = ReflectionValueExtractor.evaluate(expression, target);
            }
            return value;
        } catch (Exception e) {
            throw new ExpressionEvaluationException("Error evaluating extension parameter expression: " + expression, e);
        }
    }

    private static String stripExpressionDelimiters(String expr) {
        if (expr.startsWith("${") && expr.indexOf('}') == expr.length() - 1) {
            return expr.substring(2, expr.length() - 1);
        }
        return expr;
    }

    /**
     * Wrapping the requested type lets a boolean.class request accept a Boolean value.
     */
    private static boolean isAssignableValue(Class<?> type, Object value) {
        return type.isInstance(value) || Primitives.wrap(type).isInstance(value);
    }

}
