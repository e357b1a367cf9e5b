/*
 * Resolves Maven-style ${...} references for one stage of template evaluation. A string that is
 * exactly one ${name} is unwrapped and looked up against the session, the project (or pom), then
 * basedir, falling back to the context properties; a String result that still contains ${ is
 * resolved again recursively. Any other string is scanned left to right: each closed placeholder
 * is replaced, $${...} escapes a placeholder, and a placeholder that resolves to null is kept
 * literally. evaluateExpression does the reflective property-path lookups and wraps their failures
 * in ExpressionEvaluationException.
 */
package com.torronix.maven.common.configuration;

import com.torronix.annotations.Nullable;
import com.torronix.maven.extension.internal.dep.com.google.common.primitives.Primitives;

import org.codehaus.plexus.component.configurator.expression.ExpressionEvaluationException;
import org.codehaus.plexus.util.introspection.ReflectionValueExtractor;

class MavenExpressionResolver implements TemplateEvaluator<MavenTemplateEvaluationContext> {

    @Override
    public Object evaluate(String template, @Nullable Class<?> type, MavenTemplateEvaluationContext context) throws ExpressionEvaluationException {
        // content was expression?
        String expression = unwrapExpression(template);
        // unwrapExpression returns the input unchanged unless the whole string is one ${...}, so
        // equality here means "plain text, possibly with embedded placeholders".
        if (expression.equals(template)) {
            //-- we are working with a string that is the actual value and not a template
            // check if we have a placeholder to resolve
            int index = template.indexOf("${");
            if (index >= 0) {
                // Only the first } after ${ counts; with no closing brace the text is handled as a
                // plain value below.
                int lastIndex = template.indexOf('}', index);
                // only interested in ${} formats that are closed
                if (lastIndex >= 0) {
                    String retVal = template.substring(0, index);
                    // Escape case: for "a$${x}b", index is 2 and charAt(1) is '$', so retVal is
                    // "a$" + "{x}" and, after the rest is appended, the result is "a${x}b", with
                    // no lookup.
                    if (index > 0 && template.charAt(index - 1) == '$') {
                        retVal = retVal + template.substring(index + 1, lastIndex + 1);
                    } else {
                        // The substring is exactly "${name}", so the recursive call takes the
                        // unwrapped branch. A null result rebuilds "$" + "{name}", leaving the
                        // placeholder as written.
                        Object subResult = evaluate(template.substring(index, lastIndex + 1), null, context);
                        if (subResult != null) {
                            retVal = retVal + subResult.toString();
                        } else {
                            retVal = retVal + "$" + template.substring(index + 1, lastIndex + 1);
                        }
                    }
                    // The remainder is resolved recursively, which handles later placeholders; an
                    // empty remainder comes back as "".
                    retVal = retVal + evaluate(template.substring(lastIndex + 1), null, context);
                    return retVal;

                }
            }
            // Reached only when no closed placeholder exists, so "cost $$5" becomes "cost $5".
            if (expression.contains("$$")) {
                return expression.replace("$$", "$");
            }
            return expression;
        }

        // Query the session, project and basedir first; the properties are the fallback
        Object value = null;
        if ("session".equals(expression)) {
            value = context.getSession();
        } else if (expression.startsWith("session")) {
            value = evaluateExpression(expression, context.getSession());
        } else if (expression.startsWith("project") || expression.startsWith("pom") && context.getProject() != null) {
            value = evaluateExpression(expression, context.getProject());
        } else if ("basedir".equals(expression)) {
            value = context.getBasedir();
        } else if (expression.startsWith("basedir")) {
            // "basedir/target" yields the basedir followed by "/target". A basedir-prefixed name
            // without a slash leaves value null and falls through to the properties.
            int pathSeparator = expression.indexOf('/');
            if (pathSeparator > 0) {
                value = context.getBasedir() + expression.substring(pathSeparator);
            }
        }

        // A non-String of the wrong type is dropped so the properties can still supply a value.
        // Strings are always kept, since later conversion can parse them.
        if (value != null && type != null && !(value instanceof String) && !isTypeCompatible(type, value)) {
            value = null;
        }

        if (value == null) {
            // Query static sampling results
            value = context.getProperties().getProperty(expression);
        }

        if (value instanceof String) {
            String val = (String)value;
            // Property values may hold further references: with a = "x-${b}" and b = "1", ${a}
            // yields "x" + "-" + "1" = "x-1", the text before the first ${ being kept as is.
            int exprStartDelimiter = val.indexOf("${");
            if (exprStartDelimiter >= 0) {
                if (exprStartDelimiter > 0) {
                    value = val.substring(0, exprStartDelimiter) + evaluate(val.substring(exprStartDelimiter), null, context);
                }else {
                    value = evaluate(val.substring(exprStartDelimiter), null, context);
                }
            }
        }
        return value;
    }

    @Nullable
    private static Object evaluateExpression(String expression, @Nullable Object target) throws ExpressionEvaluationException {
        try {
            // For "project.build.directory/classes", only the part before the slash goes to
            // ReflectiveValueExtractor, and "/classes" is appended as text, so the result is a
            // String.
            int pathSeparator = expression.indexOf('/');
            Object value;
            if (pathSeparator > 0) {
                String pathExpression = expression.substring(0, pathSeparator);
                value = ReflectionValueExtractor.evaluate(pathExpression, target);
                value += expression.substring(pathSeparator);
            } else {
                value = ReflectionValueExtractor.evaluate(expression, target);
            }
            return value;
        } catch (Exception e) {
            throw new ExpressionEvaluationException("Error evaluating extension parameter expression: " + expression, e);
        }
    }

    private static String unwrapExpression(String expr) {
        // Requires the first } to be the last character: "${a}" unwraps to "a", but in "${a}-${b}"
        // the first } is at index 3, so it stays on the placeholder path.
        if (expr.startsWith("${") && expr.indexOf('}') == expr.length() - 1) {
            return expr.substring(2, expr.length() - 1);
        }
        return expr;
    }

    private static boolean isTypeCompatible(Class<?> type, Object value) {
        // allow boxing/unboxing for primitive types as well
        return type.isInstance(value) || Primitives.wrap(type).isInstance(value);
    }
}
