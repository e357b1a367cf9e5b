/*
 * Evaluates configuration strings as Spring Expression Language templates, and returns text with
 * no expression prefix as it is. One parser and one standard evaluation context are built per
 * instance and reused on every call. The caller's context object is the root object that the
 * expressions are evaluated against.
 */
package com.torronix.maven.common.configuration;

import com.torronix.maven.extension.internal.dep.org.springframework.expression.EvaluationContext;
import com.torronix.maven.extension.internal.dep.org.springframework.expression.Expression;
import com.torronix.maven.extension.internal.dep.org.springframework.expression.ExpressionParser;
import com.torronix.maven.extension.internal.dep.org.springframework.expression.ParserContext;
import com.torronix.maven.extension.internal.dep.org.springframework.expression.spel.standard.SpelExpressionParser;
import com.torronix.maven.extension.internal.dep.org.springframework.expression.spel.support.StandardEvaluationContext;
import com.torronix.nullability.Nullable;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

class SpelTemplateEvaluator implements TemplateEvaluator<SpringTemplateEvaluationContext> {

    private final ExpressionParser parser;
    private final EvaluationContext evaluationContext;

    SpelTemplateEvaluator() {
        parser = new SpelExpressionParser();
        evaluationContext = new StandardEvaluationContext();
    }

    @Nullable
    @Override
    @SuppressFBWarnings(value = "SPELI", justification = "it's ok for users to inject code into their own builds")
    public Object evaluate(String template, @Nullable Class<?> type, SpringTemplateEvaluationContext context) {
        // Plain text skips parsing altogether: with ParserContext.TEMPLATE_EXPRESSION the prefix
        // is "#{", so a value like "release" comes straight back as the same String.
        if (!template.contains(ParserContext.TEMPLATE_EXPRESSION.getExpressionPrefix())) {
            return template;
        }
        Expression expression = parser.parseExpression(template, ParserContext.TEMPLATE_EXPRESSION);
        // Mixed text and expressions give the concatenated string. A template made of one
        // expression gives that expression's own value, which may be null or not a String at all.
        return expression.getValue(evaluationContext, context);
    }

}
