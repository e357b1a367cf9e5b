package com.torronix.maven.common.configuration;

import com.torronix.annotations.Nullable;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.codehaus.plexus.component.configurator.expression.ExpressionEvaluationException;
import org.codehaus.plexus.component.configurator.expression.TypeAwareExpressionEvaluator;

/**
 * This implementation of an {@link org.codehaus.plexus.component.configurator.expression.ExpressionEvaluator} supports {@link SpringTemplateEvaluationContext}
 * based expressions in addition to Maven property references (${someproperty}, ${project.version}, ${project.build.directory}/somewhereelse etc).
 */
public class TemplateExpressionEvaluator<T extends MavenTemplateEvaluationContext> implements TypeAwareExpressionEvaluator {

  private final T context;
  private final List<TemplateEvaluator<? super T>> evaluators;

  /**
   * Template evaluation runs first, and its string output is then resolved as a Maven expression.
   */
  public static TemplateExpressionEvaluator<?> create(SpringTemplateEvaluationContext context) {
    return new TemplateExpressionEvaluator<>(context, new SpringTemplateEvaluator(), new MavenExpressionResolver());
  }

  public static TemplateExpressionEvaluator<?> create(MavenTemplateEvaluationContext context) {
    return new TemplateExpressionEvaluator<>(context, new MavenExpressionResolver());
  }

  @SafeVarargs
  private TemplateExpressionEvaluator(T context, TemplateEvaluator<? super T>... evaluators) {
    this.context = context;
    this.evaluators = Arrays.asList(evaluators);
  }

  /**
   * Get the evaluated result of the expression posed.
   *
   * @param expr the expression to be evaluated
   * @return the evaluated result
   */
  @Nullable
  @Override
  public Object evaluate(String expr) throws ExpressionEvaluationException {
    return evaluate(expr, null);
  }

  /**
   * Get the evaluated, typed result of the expression posed.
   *
   * @param expr the expression to be evaluated
   * @param type Type of the resulting object
   * @return the evaluated result
   */
  @Nullable
  @Override
  public Object evaluate(@Nullable String expr, @Nullable Class<?> type) throws ExpressionEvaluationException {
    // A null expression yields null rather than an error.
    if (expr == null) {
      return null;
    }
    try {
      Object value = expr;
      for (TemplateEvaluator<? super T> evaluator : evaluators) {
        // The chain stops as soon as a step returns a non-String, since later evaluators only
        // accept text.
        if (value instanceof String) {
          value = evaluator.evaluate((String) value, type, context);
        } else {
          break;
        }
      }
      return value;
    } catch (Exception e) {
      // Any failure, including runtime ones, is reported as an evaluation error that names the
      // original expression.
      throw new ExpressionEvaluationException("Error evaluating expression: " + expr, e);
    }
  }

  /**
   * Resolves a relative file against the base directory of the evaluation context.
   *
   * @param file the file with a location to be resolved
   * @return return the realized file path
   */
  @Nullable
  @Override
  public File alignToBaseDirectory(@Nullable File file) {
    // Null and absolute paths are returned as given.
    if (file == null || file.isAbsolute()) {
      return file;
    }

    // On a platform where a leading separator is not absolute (a path with no drive letter), the
    // path is resolved against the current drive, not the base directory.
    if (file.getPath().startsWith(File.separator)) {
      return file.getAbsoluteFile();
    }

    // Relative paths are resolved against the base directory and normalized; "../x" with base /a/b
    // gives /a/x.
    return new File(new File(context.getBasedir(), file.getPath()).toURI().normalize()).getAbsoluteFile();
  }
}
