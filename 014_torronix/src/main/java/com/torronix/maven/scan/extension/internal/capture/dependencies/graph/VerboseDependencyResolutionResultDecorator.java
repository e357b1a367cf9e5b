/*
 * Wraps a project's dependency resolution so that graph transformation also records the nodes that
 * lost version conflicts, and can optionally check that this did not change the resolved graph.
 * wrapRepositorySession swaps in a session whose transformer runs the session's real transformer
 * under a copy with verbose conflict resolution turned on. It then strips the children marked with
 * a conflict.winner entry and registers them with VerboseDependencyGraphCapture. When the
 * dependency debug property is on, the transformed graph is also written to a gzipped JSON file
 * under the root project. checkResult later re-resolves with the unwrapped session and compares
 * SHA-256 digests of both graphs. wrapRepositorySession must run before resolution, checkResult
 * after it.
 */
package com.torronix.maven.scan.extension.internal.capture.dependencies.graph;

import com.torronix.develocity.agent.deprecation.DeprecationCollector;
import com.torronix.maven.common.concurrent.ThreadSafe;
import com.torronix.maven.common.configuration.InternalProperties;
import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.databind.ObjectMapper;
import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.databind.ObjectWriter;
import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.databind.SerializationFeature;
import com.torronix.maven.extension.internal.dep.com.google.common.collect.ImmutableList;
import com.torronix.maven.scan.extension.internal.capture.listener.EventListenerContext;
import com.torronix.obfuscation.Keep;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.zip.GZIPOutputStream;

import javax.inject.Inject;

import org.apache.maven.project.DefaultDependencyResolutionRequest;
import org.apache.maven.project.DependencyResolutionException;
import org.apache.maven.project.DependencyResolutionRequest;
import org.apache.maven.project.DependencyResolutionResult;
import org.apache.maven.project.MavenProject;
import org.apache.maven.project.ProjectDependenciesResolver;
import org.codehaus.plexus.logging.Logger;
import org.eclipse.aether.AbstractForwardingRepositorySystemSession;
import org.eclipse.aether.DefaultRepositorySystemSession;
import org.eclipse.aether.RepositoryException;
import org.eclipse.aether.RepositorySystemSession;
import org.eclipse.aether.collection.DependencyGraphTransformationContext;
import org.eclipse.aether.collection.DependencyGraphTransformer;
import org.eclipse.aether.graph.DefaultDependencyNode;
import org.eclipse.aether.graph.DependencyNode;
import org.eclipse.aether.util.ConfigUtils;
import org.eclipse.aether.util.artifact.ArtifactIdUtils;

@ThreadSafe
public final class VerboseDependencyResolutionResultDecorator {

    /**
     * The project id is appended to this prefix when the re-resolved graph's digest differs from
     * the received graph's digest.
     */
    public static final String ALTERED_MESSAGE_PREFIX = "Dependency resolution result was altered for project ";

    /**
     * Created under the base directory of the topmost parent project, so every module of a build
     * writes into one directory.
     */
    public static final String DEBUG_DIR_NAME = "develocity-dependency-debug";

    /**
     * The original file holds the graph re-resolved without this decorator; the post-processed
     * file holds the graph checkResult received.
     */
    public static final String ORIGINAL_SUFFIX = ".original.json.gz";

    public static final String POST_PROCESSED_SUFFIX = ".post-processed.json.gz";

    /**
     * Written before conflict losers are removed, so this file holds the graph with the verbose
     * nodes still in place.
     */
    private static final String VERBOSE_SUFFIX = ".verbose.json.gz";

    private final ProjectDependenciesResolver resolver;

    private final EventListenerContext eventListenerContext;

    private final Logger logger;

    /**
     * Counts transformGraph calls across all projects, starting at 0. With the system property set
     * to "2", the third call throws.
     */
    private final AtomicInteger syntheticFailureCounter = new AtomicInteger();

    /**
     * Filled lazily from the system property. While the property is unset it stays null, so the
     * property is read again on every call.
     */
    private String exceptionProperty;

    private final DeprecationCollector deprecationCollector;

    @Inject
    public VerboseDependencyResolutionResultDecorator(
        ProjectDependenciesResolver projectDependenciesResolver,
        EventListenerContext eventListenerContext,
        Logger logger,
        DeprecationCollector deprecationCollector
        ) {
        this.resolver = projectDependenciesResolver;
        this.eventListenerContext = eventListenerContext;
        this.logger = logger;
        this.deprecationCollector = deprecationCollector;
    }

    /**
     * Must be called before the request is resolved, because the resolver only picks up
     * GraphTransformer through the replacement session.
     */
    public void wrapRepositorySession(DependencyResolutionRequest request) {
        RepositorySystemSession delegateRepositorySession = request.getRepositorySession();
        request.setRepositorySession(new DependencyGraphSession(delegateRepositorySession, request));
    }

    /**
     * Debug data is present only when the debug property was on during transformation. Otherwise
     * nothing is re-resolved or compared.
     */
    public void checkResult(DependencyResolutionResult result) {
        DependencyNode node = result.getDependencyGraph();

        VerboseDependencyGraphNodes.DebugData nodes = eventListenerContext.get(VerboseDependencyGraphCapture.class)
            .find(node)
            .getDebugData();

        if (nodes != null) {
            verifyUnaltered(node, nodes);
        }
    }

    /**
     * A new instance is created on each getDependencyGraphTransformer call. It holds the unwrapped
     * session and the request it serves.
     */
    private final class GraphTransformer implements DependencyGraphTransformer {

        private final RepositorySystemSession delegate;

        private final DependencyResolutionRequest request;

        GraphTransformer(
            RepositorySystemSession delegateRepositorySession,
            DependencyResolutionRequest request) {

            this.delegate = delegateRepositorySession;
            this.request = request;
        }

        @Override
        public DependencyNode transformGraph(DependencyNode node, DependencyGraphTransformationContext context) throws RepositoryException {
            boolean userExplicitlyRequestedVerboseMode = isVerboseResolution(delegate);
            boolean idePluginRequestedVerboseMode = InternalProperties.VERBOSE_DEPENDENCY_RESOLUTION.isEnabled(deprecationCollector);
            // Losers are collected and stripped only when neither the session config nor the
            // internal property already asks for verbose mode. In those cases the session is used
            // as is and the verbose nodes stay in the returned graph.
            boolean shouldCollectVerboseInfo = !userExplicitlyRequestedVerboseMode && !idePluginRequestedVerboseMode;

            RepositorySystemSession modifiedSession = shouldCollectVerboseInfo
                ? verboseSession(delegate)
                : delegate;
            VerboseDependencyGraphCapture capture = eventListenerContext.get(VerboseDependencyGraphCapture.class);
            // The untransformed root is registered first, so the capture can later match it to the
            // transformed graph.
            VerboseDependencyGraphNodes nodesDebug = capture.register(node);

            // Runs before the real transformation, so a synthetic failure aborts resolution at
            // this call.
            countSyntheticFailure();

            // Only getSession is replaced: transformers see the verbose session, while get and put
            // still use the original context's shared store.
            DependencyGraphTransformationContext contextWithSession = contextWithSession(context, modifiedSession);
            // Because delegate is the unwrapped session, this obtains the real transformer rather
            // than another GraphTransformer, which avoids endless recursion.
            DependencyNode transformed = delegate.getDependencyGraphTransformer().transformGraph(node, contextWithSession);

            // Links the original root to the transformed graph, so checkResult can find the
            // capture from the graph in the resolution result.
            capture.recordTransformed(node, transformed);

            if (isDebugEnabled()) {
                ObjectWriter writer = debugWriter();
                File debugDirectory = debugDir(request.getMavenProject());
                String baseName = projectBaseName(request.getMavenProject());

                File verboseOutput = debugFile(debugDirectory, baseName, VERBOSE_SUFFIX);
                writeTo(
                    verboseOutput,
                    VerboseDependencyResolutionResultDecorator::gzipOpener,
                    out -> writeNode(writer, transformed, out));

                // Keeps the writer, paths, request and unwrapped session, which verifyUnaltered
                // needs to re-resolve the project and write its comparison files.
                nodesDebug.setDebugData(new VerboseDependencyGraphNodes.DebugData(writer, debugDirectory, baseName, verboseOutput, request, delegate));
            }

            if (shouldCollectVerboseInfo) {
                // An identity set visits each node object once, even when nodes are shared, and
                // keeps distinct nodes that compare equal apart.
                recordVerboseNodes(transformed, nodesDebug, Collections.newSetFromMap(new IdentityHashMap<>()));
            }
            return transformed;
        }
    }

    private static DependencyGraphTransformationContext contextWithSession(
        DependencyGraphTransformationContext context,
        RepositorySystemSession session) {

        return new DependencyGraphTransformationContext() {
            public RepositorySystemSession getSession() {
                return session;
            }

            @Override
            public Object get(Object key) {
                return context.get(key);
            }

            @Override
            public Object put(Object key, Object value) {
                return context.put(key, value);
            }
        };
    }

    /**
     * The copy constructor carries over the delegate's configuration. Only the verbose flag is
     * changed on the copy, and the delegate itself is left untouched.
     */
    private static RepositorySystemSession verboseSession(RepositorySystemSession delegate) {
        DefaultRepositorySystemSession modifiedSession = new DefaultRepositorySystemSession(delegate);
        modifiedSession.setConfigProperty("aether.conflictResolver.verbose", "true");

        return modifiedSession;
    }

    /**
     * Forwards everything to the wrapped session except the graph transformer, which becomes a
     * GraphTransformer around that session.
     */
    private final class DependencyGraphSession extends AbstractForwardingRepositorySystemSession {

        private final RepositorySystemSession delegate;

        private final DependencyResolutionRequest request;

        DependencyGraphSession(RepositorySystemSession delegateRepositorySession, DependencyResolutionRequest request) {
            this.delegate = delegateRepositorySession;
            this.request = request;
        }

        protected RepositorySystemSession getSession() {
            return delegate;
        }

        @Override
        public DependencyGraphTransformer getDependencyGraphTransformer() {
            return new GraphTransformer(delegate, request);
        }
    }

    /**
     * Walks the graph depth first. Children carrying conflict.winner are removed from the parent's
     * live child list, kept per artifact id, and still recursed into. For example, children
     * [a-loser, a-loser, b] leave [b] in the graph and record one a-loser.
     */
    private static void recordVerboseNodes(DependencyNode node, VerboseDependencyGraphNodes nodesDebug, Set<DependencyNode> visited) {
        if (!visited.add(node)) {
            return;
        }

        Map<String, DependencyNode> verboseChildren = null;

        Iterator<DependencyNode> iterator = node.getChildren().iterator();
        while (iterator.hasNext()) {
            DependencyNode child = iterator.next();
            if (child.getData().containsKey("conflict.winner")) {
                if (verboseChildren == null) {
                    verboseChildren = new HashMap<>();
                }
                verboseChildren.putIfAbsent(ArtifactIdUtils.toId(child.getArtifact()), child);
                iterator.remove();
            }
            recordVerboseNodes(child, nodesDebug, visited);
        }

        if (verboseChildren != null) {
            // A node is recorded only when at least one child was removed from it.
            nodesDebug.addVerboseChildren(node, ImmutableList.copyOf(verboseChildren.values()));
        }
    }

    private static boolean isVerboseResolution(RepositorySystemSession repositorySession) {
        // Defaults to false when the session has no such config property.
        return ConfigUtils.getBoolean(repositorySession,
            false, "aether.conflictResolver.verbose");
    }

    private boolean isDebugEnabled() {
        return InternalProperties.DEPENDENCY_DEBUG.isEnabled(deprecationCollector);
    }

    /**
     * Writes the received graph and a fresh re-resolution to their debug files and compares the
     * digests. On a mismatch the three files are kept and a warning is logged. On a match all
     * three are deleted, and a delete failure surfaces as an UncheckedIOException.
     */
    private void verifyUnaltered(DependencyNode root, VerboseDependencyGraphNodes.DebugData debug) {
        File postProcessed = debugFile(debug.debugStorageDir, debug.debugFileBaseName, POST_PROCESSED_SUFFIX);
        byte[] expected = digest(debug.writer, root, postProcessed);

        File original = debugFile(debug.debugStorageDir, debug.debugFileBaseName, ORIGINAL_SUFFIX);
        byte[] actual = digest(debug.writer, resolveOriginal(debug), original);

        if (!Arrays.equals(expected, actual)) {
            logger.warn(ALTERED_MESSAGE_PREFIX + debug.request.getMavenProject().getId());
        } else {
            try {
                Files.delete(postProcessed.toPath());
                Files.delete(original.toPath());
                Files.delete(debug.verboseFile.toPath());
            } catch (IOException ex) {
                throw new UncheckedIOException(ex);
            }
        }
    }

    /**
     * The request is rebuilt with the stored unwrapped session, so no GraphTransformer runs. If
     * resolution fails, the partial result carried by the exception is used.
     */
    private DependencyNode resolveOriginal(VerboseDependencyGraphNodes.DebugData debug) {
        DependencyResolutionRequest originalRequest = new DefaultDependencyResolutionRequest(
            debug.request.getMavenProject(),
            debug.repositorySession);
        originalRequest.setResolutionFilter(debug.request.getResolutionFilter());

        DependencyResolutionResult originalResult;
        try {
            originalResult = resolver.resolve(originalRequest);
        } catch (DependencyResolutionException e) {
            originalResult = e.getResult();
        }

        return originalResult.getDependencyGraph();
    }

    /**
     * The digest stream sits in front of the gzip stream, so the hash covers the uncompressed
     * JSON. The digest is still readable after writeTo has closed the stream.
     */
    private static byte[] digest(ObjectWriter writer, DependencyNode root, File target) {
        DigestOutputStream digest = writeTo(
            target,
            (out) -> new DigestOutputStream(gzipOpener(out), sha256()),
            out -> writeNode(writer, root, out));
        return digest.getMessageDigest().digest();
    }

    private static GZIPOutputStream gzipOpener(OutputStream out) {
        try {
            return new GZIPOutputStream(out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * SHA-256 is required on every Java platform, so the catch branch is not expected to run.
     */
    private static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException ex) {
            throw new RuntimeException(ex);
        }
    }

    private static void writeNode(ObjectWriter writer, DependencyNode node, OutputStream output) {
        try {
            writer.writeValue(output, node);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Creates the parent directories first. The file is truncated, so reruns overwrite earlier
     * output. The wrapped stream is closed before the raw stream and is then returned, so callers
     * can still read its state.
     */
    private static <T extends OutputStream> T writeTo(
        File target,
        Function<? super OutputStream, T> opener,
        Consumer<? super T> consumer) {

        try {
            Files.createDirectories(target.getParentFile().toPath());
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }

        try (
            OutputStream out = openOutput(target);
            T wrapped = opener.apply(out)) {

            consumer.accept(wrapped);
            return wrapped;
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    private static OutputStream openOutput(File target) throws IOException {
        return Files.newOutputStream(
            target.toPath(),
            StandardOpenOption.CREATE,
            StandardOpenOption.TRUNCATE_EXISTING,
            StandardOpenOption.WRITE);
    }

    /**
     * A new mapper is built per call. The mixin leaves repositories and two conflict data entries
     * out of the JSON, so they do not affect the file contents or the digests.
     */
    private static ObjectWriter debugWriter() {
        return new ObjectMapper()
            .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false)
            .configure(SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS, false)
            .addMixIn(DefaultDependencyNode.class, DefaultDependencyNodeJacksonMixin.class)
            .writerWithDefaultPrettyPrinter();
    }

    @SuppressFBWarnings("PATH_TRAVERSAL_IN")
    private static File debugFile(File dir, String baseName, String suffix) {
        return new File(dir, baseName + suffix);
    }

    /**
     * Walks up to the topmost project that has no parent and uses its base directory.
     */
    private static File debugDir(MavenProject project) {
        MavenProject parent = project;
        while (parent.hasParent()) {
            parent = parent.getParent();
        }

        return new File(parent.getBasedir(), DEBUG_DIR_NAME);
    }

    /**
     * For example, the id "org.acme:app:jar:1.0" becomes "org_acme_app_jar_1_0": colons are
     * replaced first, then dots.
     */
    private static String projectBaseName(MavenProject project) {
        return project.getId()
            .replaceAll(":", "_")
            .replaceAll("\\.", "_");
    }

    private void countSyntheticFailure() {
        if (String.valueOf(syntheticFailureCounter.getAndIncrement())
            .equals(syntheticFailureProperty())) {

            throw new InternalError("Synthetic dependency resolution error");
        }
    }

    private String syntheticFailureProperty() {
        if (exceptionProperty == null) {
            exceptionProperty = System.getProperty("scan.dependency.resolution.exception");
        }

        return exceptionProperty;
    }

    /**
     * Applied to DefaultDependencyNode by debugWriter, only to shape the serialized JSON.
     */
    @Keep
    @JsonIgnoreProperties("repositories")
    private abstract static class DefaultDependencyNodeJacksonMixin {

        @JsonIgnoreProperties({
            "conflict.originalOptionality",
            "conflict.originalScope"
        })
        abstract Map<Object, Object> getData();
    }
}
