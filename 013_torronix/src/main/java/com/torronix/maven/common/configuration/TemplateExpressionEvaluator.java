/*
 * Resolves Plexus-style "${...}" expressions against a Maven template context. A whole-string
 * expression such as "${x}" is stripped and looked up in order: session, project or pom paths via
 * reflection, basedir, then a context property. A string with embedded expressions is expanded
 * left to right by recursing on each "${...}" and on the remaining tail. "$${...}" escapes to the
 * literal text "${...}", and any string result that itself contains "${" is expanded again.
 */
package com.torronix.maven.common.configuration;

import com.torronix.maven.extension.internal.dep.com.google.common.primitives.Primitives;
import com.torronix.nullability.Nullable;

import org.codehaus.plexus.component.configurator.expression.ExpressionEvaluationException;
import org.codehaus.plexus.util.introspection.ReflectionValueExtractor;

/**
 * Provides very basic \Plexus/ expression evaluation capabilities.
 */
class TemplateExpressionEvaluator implements ExpressionEvaluator2<MavenTemplateEvaluationContext> {

	@Override
	public Object evaluate(String expression, @Nullable Class<?> expectedType, MavenTemplateEvaluationContext context)
			throws ExpressionEvaluationException {
		String stripped = stripTemplateMarker(expression);
		// An unchanged string is not one whole expression. For example "${a}${b}" is not stripped,
		// because its first '}' is not the last character, so it is expanded piece by piece here.
		if (stripped.equals(expression)) {
			int expressionFirstIndex = expression.indexOf("${");
			if (expressionFirstIndex >= 0) {
				int expressionLastIndex = expression.indexOf('}', expressionFirstIndex);
				if (expressionLastIndex >= 0) {
					String prefix = expression.substring(0, expressionFirstIndex);
					String result;
					// Escape case, traced on "a$${x}b": indexOf("${") is 2, the preceding
					// character is '$', the prefix is "a$", and appending "{x}" gives "a${x}"
					// before the tail "b" is processed.
					if (expressionFirstIndex > 0 && expression.charAt(expressionFirstIndex - 1) == '$') {
						result = prefix + expression.substring(expressionFirstIndex + 1, expressionLastIndex + 1);
					} else {
						// The single "${...}" is passed back in whole, so it takes the stripped
						// lookup path below.
						Object object = evaluate(expression.substring(expressionFirstIndex, expressionLastIndex + 1), null, context);
						if (object != null) {
							result = prefix + object;
						} else {
							// An unresolved expression keeps its literal text, so "${x}" stays
							// "${x}" in the output.
							result = prefix + '$' + expression.substring(expressionFirstIndex + 1, expressionLastIndex + 1);
						}
					}
					// The tail after '}' is expanded recursively. An empty tail evaluates to "",
					// which ends the recursion.
					return result + evaluate(expression.substring(expressionLastIndex + 1), null, context);
				}
			}
			// Reached only when no "${...}" pair remains, so "a$$b" becomes "a$b".
			if (stripped.contains("$$")) {
				return stripped.replace("$$", "$");
			}
			return stripped;
		}
		Object value = null;
		if ("session".equals(stripped)) {
			value = context.getSession();
		} else if (stripped.startsWith("session")) {
			value = evaluateExpression(stripped, context.getSession());
		} else if (stripped.startsWith("project") || (stripped.startsWith("pom") && context.getProject() != null)) {
			value = evaluateExpression(stripped, context.getProject());
		} else if ("basedir".equals(stripped)) {
			value = context.getBasedir();
		} else if (stripped.startsWith("basedir")) {
			// "basedir/src" becomes the base directory plus "/src". A name like "basedirX" with no
			// '/' leaves the value null, so the property lookup is tried.
			int separatorIndex = stripped.indexOf('/');
			if (separatorIndex > 0) {
				Object basedir = context.getBasedir();
				value = basedir + stripped.substring(separatorIndex);
			}
		}
		// A non-String value of the wrong type is discarded so that the property lookup can still
		// supply one; String values are kept whatever the expected type.
		if (value != null && expectedType != null && !(value instanceof String) && !isCompatible(expectedType, value)) {
			value = null;
		}
		if (value == null) {
			// The key is the stripped name, so "${foo.bar}" looks up the property "foo.bar".
			value = context.getProperties().getProperty(stripped);
		}
		// Text before the first "${" is kept as is, and only the rest is expanded again.
		if (value instanceof String) {
			String stringValue = (String) value;
			int start = stringValue.indexOf("${");
			if (start >= 0) {
				if (start > 0) {
					value = stringValue.substring(0, start) + evaluate(stringValue.substring(start), null, context);
				} else {
					value = evaluate(stringValue.substring(start), null, context);
				}
			}
		}
		return value;
	}

	/**
	 * Evaluates a property path against the target via reflection, for example
	 * <pre>
	 * project.packaging
	 * session.executionRootDirectory
	 * project.basedir/src/integration-test/resources
	 * </pre>
	 * Everything from the first '/' on is appended to the evaluated value as is.
	 *
	 * @param expression  the expression to be evaluated
	 * @param expressionTarget the target of the expression
	 * @throws org.codehaus.plexus.component.configurator.expression.ExpressionEvaluationException if the evaluation fails
	 */
	@Nullable
	private static Object evaluateExpression(String expression, @Nullable Object expressionTarget) throws ExpressionEvaluationException {
		// For "project.basedir/src" only "project.basedir" is extracted, and "/src" is appended to
		// its string form. Any failure during extraction is wrapped with the expression in the
		// message.
		try {
			Object value;
			int separatorIndex = expression.indexOf('/');
			if (separatorIndex > 0) {
				Object beanValue = ReflectionValueExtractor.evaluate(expression.substring(0, separatorIndex), expressionTarget);
				value = beanValue + expression.substring(separatorIndex);
			} else {
				value = ReflectionValueExtractor.evaluate(expression, expressionTarget);
			}
			return value;
		} catch (Exception e) {
			throw new ExpressionEvaluationException("Error evaluating extension parameter expression: " + expression, e);
		}
	}

	private static String stripTemplateMarker(String expression) {
		// "${x}" is stripped to "x", but "${a}b" is not, because its first '}' is not the last
		// character.
		if (expression.startsWith("${") && (expression.indexOf('}') == (expression.length() - 1))) {
			return expression.substring(2, expression.length() - 1);
		}
		return expression;
	}

	/**
	 * For expectedType int.class and an Integer value, isInstance is false, but the wrapped type
	 * Integer.class matches.
	 */
	private static boolean isCompatible(Class<?> expectedType, Object value) {
		// primitive types also accept their wrapper values
		return expectedType.isInstance(value) || Primitives.wrap(expectedType).isInstance(value);
	}
}
