/*
 * Turns mojo parameter values into File objects, evaluating String values as expressions and
 * resolving relative results against a base directory. create builds the evaluator from the
 * session and project and takes the project base directory, falling back to the session's
 * execution root when the project has none. resolveFile handles one value. resolveFiles spreads an
 * Iterable or object array into its elements and resolves each into an immutable list.
 */
package com.torronix.maven.cache.extension.metadata;

import com.torronix.develocity.DevelocityException;
import com.torronix.maven.cache.extension.metadata.mojo.FileResolver;
import com.torronix.maven.common.execution.ExecutionContext;
import com.torronix.maven.common.configuration.EvaluationContextFactory;
import com.torronix.maven.common.configuration.ExpressionEvaluatorFactory;
import com.torronix.maven.extension.internal.dep.com.google.common.collect.ImmutableList;
import com.torronix.maven.extension.internal.dep.com.google.common.collect.Streams;

import java.io.File;
import java.net.URI;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.apache.maven.project.MavenProject;
import org.codehaus.plexus.component.configurator.expression.ExpressionEvaluationException;
import org.codehaus.plexus.component.configurator.expression.ExpressionEvaluator;

public final class ExpressionFileResolver implements FileResolver {

    public static FileResolver create(ExecutionContext executionContext) {
        MavenProject project = executionContext.project();
        File basedir = project.getBasedir();
        if (basedir == null) {
            basedir = new File(executionContext.session().getExecutionRootDirectory());
        }

        ExpressionEvaluator expressionEvaluator = ExpressionEvaluatorFactory.evaluatorFor(EvaluationContextFactory.contextFor(executionContext.session(), executionContext.project()));
        return new ExpressionFileResolver(basedir.toPath(), expressionEvaluator);
    }

    private final Path baseDir;
    private final ExpressionEvaluator expressionEvaluator;

    ExpressionFileResolver(Path baseDirectory, ExpressionEvaluator expressionEvaluator) {
        this.baseDir = baseDirectory;
        this.expressionEvaluator = expressionEvaluator;
    }

    @Override
    public File resolveFile(Object elem) {
        File file;
        try {
            file = evaluateToFile(elem, expressionEvaluator);
        } catch (ExpressionEvaluationException e) {
            // Evaluation errors are rethrown as DevelocityException with the value that failed in
            // the message.
            throw new DevelocityException("Could not convert " + elem, e);
        }

        // Relative paths are resolved against the project base directory
        if (file.isAbsolute()) {
            return file;
        }
        else {
            // normalize collapses dot segments: with base /p, "target/../out" resolves to /p/out.
            return baseDir.resolve(file.getPath()).normalize().toFile();
        }
    }


    private static File evaluateToFile(Object o, ExpressionEvaluator expressionEvaluator)
        throws ExpressionEvaluationException {
        // Only Strings are evaluated; a Path, URI or File is converted directly. A null evaluation
        // result is rejected rather than turned into a File.
        if (o instanceof String) {
            Object oo = expressionEvaluator.evaluate((String)o);
            if (oo == null) {
                throw new DevelocityException("Evaluation of " + o + " returns null");
            }
            return toFile2(oo);
        }
        return toFile2(o);
    }

    /**
     * Anything that is not a String, Path or URI is cast to File, so other types throw
     * ClassCastException. new File(URI) needs an absolute file-scheme URI.
     */
    private static File toFile2(Object oo) {
        if (oo instanceof String) {
            return new File((String)oo);
        }
        else if (oo instanceof Path) {
            return ((Path)oo).toFile();
        }
        else if (oo instanceof URI) {
            return new File((URI)oo);
        }
        else {
            return (File)oo;
        }
    }

    @Override
    public List<File> resolveFiles(Object elem) {
        return toStream(elem)
            .map(this::resolveFile)
            .collect(ImmutableList.toImmutableList());
    }

    /**
     * A List of two Strings yields two elements and an Object array yields its elements. Any other
     * value becomes a one-element stream.
     */
    private static Stream<?> toStream(Object elem) {
        if (elem instanceof Iterable<?>) {
            return Streams.stream((Iterable)elem);
        }
        else if (elem.getClass().isArray()) {
            return Stream.of((Object[])elem);
        }
        else {
            return Stream.of(elem);
        }
    }

}
