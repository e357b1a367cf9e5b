/*
 * Evaluates SpEL template expressions, meaning text containing #{...}. The
 * TemplateEvaluationContext is the root object, so its getters, such as session, project, env and
 * properties, are reachable by name.
 */
package com.torronix.maven.common.configuration;

import com.torronix.maven.extension.internal.dep.org.springframework.expression.EvaluationContext;
import com.torronix.maven.extension.internal.dep.org.springframework.expression.Expression;
import com.torronix.maven.extension.internal.dep.org.springframework.expression.ExpressionParser;
import com.torronix.maven.extension.internal.dep.org.springframework.expression.ParserContext;
import com.torronix.maven.extension.internal.dep.org.springframework.expression.spel.standard.SpelExpressionParser;
import com.torronix.maven.extension.internal.dep.org.springframework.expression.spel.support.StandardEvaluationContext;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

class SpelExpressionEvaluator {

    private final ExpressionParser parser = new SpelExpressionParser();
    private final EvaluationContext context = new StandardEvaluationContext();

    @SuppressFBWarnings(value = "SPELI", justification = "it's ok for users to inject code into their own builds")
    Object evaluateSpel(String template, TemplateEvaluationContext context) {
        // Text without the template prefix is returned unchanged without parsing, so plain strings
        // and ${...} templates pass through to later resolution.
        if (!template.contains(ParserContext.TEMPLATE_EXPRESSION.getExpressionPrefix())) {
            return template;
        }
        Expression expression = parser.parseExpression(template, ParserContext.TEMPLATE_EXPRESSION);
        // The parser and the evaluation-context fields are reused across calls, while the per-call
        // TemplateEvaluationContext is supplied as the root object.
        return expression.getValue(this.context, context);
    }

}
