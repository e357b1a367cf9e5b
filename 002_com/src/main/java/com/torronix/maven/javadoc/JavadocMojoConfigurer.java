/*
 * Registers what a Javadoc mojo run depends on, what it ignores, its local state and its output
 * directory, so a build cache can key and store its result. configure first checks the mojo's
 * class against two class names and the plugin version. It then uses a Reflector to read mojo
 * fields and call mojo methods by name, turning each one into a property, value, file input or
 * ignore entry on the MojoContext. Source paths, links, groups, tags and stylesheets get nested or
 * per-element sub-contexts. When a reflected method does not exist, the NoSuchMethodException is
 * swallowed and that input is left out.
 */
package com.torronix.maven.javadoc;

import com.torronix.maven.common.jvm.JvmVersionDetector;
import com.torronix.maven.core.buildcache.mojo.api.ClassNameMatcher;
import com.torronix.maven.core.buildcache.mojo.api.MojoConfigurer;
import com.torronix.maven.core.buildcache.mojo.api.MojoContext;
import com.torronix.maven.core.buildcache.mojo.api.ReflectedValue;
import com.torronix.maven.core.buildcache.mojo.api.Reflector;
import com.torronix.maven.core.buildcache.mojo.api.ToolFeature;
import com.torronix.maven.buildcache.state.Normalization;
import com.torronix.maven.buildcache.state.OptionValue;
import com.torronix.maven.extension.internal.dep.com.google.common.reflect.TypeToken;
import com.torronix.nullability.Nullable;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;

import javax.inject.Inject;

import org.apache.maven.artifact.Artifact;
import org.apache.maven.plugin.Mojo;

/**
 * Holds no state besides the injected detector, so each configure call works only on the context
 * it is given.
 */
class JavadocMojoConfigurer implements MojoConfigurer {

    /**
     * The two names differ only in the plugin package; the check in configure accepts a mojo that
     * matches either one.
     */
    private static final String LEGACY_MOJO_CLASS_NAME = "org.apache.maven.plugin.javadoc.AbstractJavadocMojo";
    private static final String MOJO_CLASS_NAME = "org.apache.maven.plugins.javadoc.AbstractJavadocMojo";

    private final JvmVersionDetector jvmVersionDetector;

    @Inject
    JavadocMojoConfigurer(JvmVersionDetector jvmVersionDetector) {
        this.jvmVersionDetector = jvmVersionDetector;
    }

    @Override
    public void configure(MojoContext<Mojo> ctx) {
        // Any other mojo returns here with nothing registered on the context.
        if (!ClassNameMatcher.matches(LEGACY_MOJO_CLASS_NAME, ctx.getValue().getClass()) && !ClassNameMatcher.matches(MOJO_CLASS_NAME, ctx.getValue().getClass())) {
            return;
        }

        // For a plugin version without Javadoc support, outputs are marked not cacheable with the
        // feature's reason, and no inputs are registered.
        if (!ToolFeature.JAVADOC.isSupported(ctx.getPlugin().getVersion())) {
            ctx.outputs().notCacheable(ToolFeature.JAVADOC.getUnsupportedReason());
            return;
        }

        // The Reflector wraps this mojo instance, so the field reads and method calls below run
        // against its current state.
        Reflector reflector = Reflector.of(ctx.getValue());

        ctx.skipProperty("skip");
        // The four additional-option fields are read as OptionValue and register themselves,
        // rather than being tracked by property name.
        reflector.field("additionalJOption", OptionValue.class).registerInput(ctx.inputs());
        reflector.field("additionalJOptions", OptionValue.class).registerInput(ctx.inputs());
        reflector.field("additionalOptions", OptionValue.class).registerInput(ctx.inputs());
        reflector.field("additionalparam", OptionValue.class).registerInput(ctx.inputs());
        // Plain properties are tracked by value. The taglets value is computed before this chain
        // runs, so it holds whatever the mojo's addTaglets adds. pathElements uses classpath
        // normalization, while javadocDirectory and overview use ignored-path normalization. The
        // ignore entries leave those fields out of the inputs.
        ctx
            .inputs()
            .property("aggregate")
            .property("applyJavadocSecurityFix")
            .property("author")
            .property("bottom")
            .property("breakiterator")
            .property("charset")
            .property("debug")
            .property("detectLinks")
            .property("detectOfflineLinks")
            .property("docencoding")
            .property("docfilessubdirs")
            .property("doclint")
            .property("doctitle")
            .property("encoding")
            .property("excludePackageNames")
            .property("excludedocfilessubdir")
            .property("failOnError")
            .property("failOnWarnings")
            .property("footer")
            .property("header")
            .property("includeDependencySources")
            .property("javadocVersion")
            .property("keywords")
            .property("links")
            .property("linksource")
            .property("locale")
            .property("maxmemory")
            .property("minmemory")
            .property("nocomment")
            .property("nodeprecated")
            .property("nodeprecatedlist")
            .property("nohelp")
            .property("noindex")
            .property("nonavbar")
            .property("nooverview")
            .property("noqualifier")
            .property("nosince")
            .property("notimestamp")
            .property("notree")
            .property("old")
            .property("outputTimestamp")
            .property("packagesheader")
            .property("release")
            .property("show")
            .property("source")
            .property("sourcetab")
            .property("splitindex")
            .property("subpackages")
            .property("taglet")
            .value("taglets", collectTaglets(reflector))
            .property("top")
            .property("use")
            .property("useStandardDocletOptions")
            .property("validateLinks")
            .property("version")
            .property("windowtitle")
            .fileProperty("pathElements").withNormalization(Normalization.classpath().build()).fileProperty("javadocDirectory").withNormalization(Normalization.ignoredPath().build())
            .fileProperty("overview").withNormalization(Normalization.ignoredPath().build())
            // ignored
            .ignore("additionalDependencies").ignore("destDir").ignore("localRepository").ignore("isOffline").ignore("jdkToolchain")
            .ignore("mojo").ignore("project").ignore("proxyHost").ignore("proxyPort").ignore("quiet").ignore("reactorProjects").ignore("remoteRepositories")
            .ignore("serialwarn").ignore("session").ignore("settings").ignore("skippedModules").ignore("verbose");
        // staleDataPath is recorded as local state, not as an input or an output.
        ctx.localState().add("staleDataPath");

        // The include and exclude lists are read first and then ignored as plain inputs, because
        // addSourcePath applies them as filters to each source path file input.
        ReflectedValue<List<String>> sourceIncludes = reflector.genericField("sourceFileIncludes", new TypeToken<List<String>>() {});
        sourceIncludes.ignoreIn(ctx.inputs());

        ReflectedValue<List<String>> sourceExcludes = reflector.genericField("sourceFileExcludes", new TypeToken<List<String>>() {});
        sourceExcludes.ignoreIn(ctx.inputs());

        // The sourcePaths value is handed to addSourcePaths together with both filters, which must
        // already be read at this point.
        ctx.nested("sourcePaths", subContext -> JavadocMojoConfigurer.addSourcePaths(subContext, sourceIncludes, sourceExcludes));

        // These source-selection fields are ignored here, since the source files are tracked
        // through the sourcePaths inputs.
        ctx
            .inputs()
            .ignore("dependencySourceExcludes")
            .ignore("dependencySourceIncludes")
            .ignore("includeTransitiveDependencySources")
            .ignore("sourcepath");

        // The executable path is turned into a javadoc major version input, and the path string
        // itself is ignored on the next line. Moving the executable therefore changes no input,
        // while a different version does.
        ctx.nestedAs("javadocExecutable", String.class, this::addVersionOption);
        ctx.inputs().ignore("javadocExecutable");
        addClasspathOption(ctx, reflector);
        addDefaultApiLinks(ctx, reflector);
        addTagletPath(ctx, reflector);
        addDocletPath(ctx, reflector);
        addExtdirs(ctx, reflector);
        addBootclassPath(ctx, reflector);
        addResourcesArtifacts(ctx, reflector);
        addGroups(ctx);
        addDependencyLinks(ctx);
        addOfflineLinks(ctx);
        addTags(ctx);

        // outputDirectory is read as a String and wrapped in a File, so the help file and
        // stylesheet lookups can resolve against it.
        File outputDirectory = reflector.field("outputDirectory", String.class).map(File::new).get();
        addHelpFile(ctx, reflector, outputDirectory);
        addStylesheets(ctx, reflector, outputDirectory);

        ctx
            .localState()
            .add("sourceDependencyCacheDir")
            .add("javadocOptionsDir");

        // outputDirectory is the only output declared; the other directories above are local
        // state.
        ctx
            .outputs().directory("outputDirectory");
    }

    /**
     * Runs inside the javadocExecutable sub-context, so its "version" key is separate from the
     * mojo's own version property.
     */
    private void addVersionOption(MojoContext<String> ctx) {
        String executable = ctx.getValue();
        ctx.inputs().value("version", jvmVersionDetector.detect(JvmVersionDetector.ToolKind.JAVADOC, executable).getMajorVersion());
    }

    /**
     * The classpath string is split on the platform separator, empty entries are dropped, and each
     * remaining entry becomes a file input. For example, "a.jar::b.jar" on a ':' platform gives
     * [a.jar, b.jar].
     */
    private static void addClasspathOption(MojoContext<Mojo> ctx, Reflector reflector) {
        reflector
            .field("classpath", String.class).map(p -> splitPath(p, File.pathSeparator)).registerFileInput(ctx.inputs()).withNormalization(Normalization.classpath().build());
    }

    /**
     * applyJavadocExecutable runs before the nested read, so any mojo state those reflected calls
     * set is already in place when defaultJavadocApiLink is read.
     */
    private static void addDefaultApiLinks(MojoContext<Mojo> ctx, Reflector reflector) {
        applyJavadocExecutable(reflector);

        ctx.nested("defaultJavadocApiLink", JavadocMojoConfigurer::addUrlLink);
        ctx.inputs().ignore("detectJavaApiLink").ignore("javaApiLinks");
    }

    /**
     * A String link is tracked as its url value. Any other object contributes its url property and
     * its location file, with classpath normalization.
     */
    private static void addUrlLink(MojoContext<?> ctx) {
        Object link = ctx.getValue();
        if (link instanceof String) {
            ctx.inputs().value("url", link);
        } else {
            ctx.inputs().property("url").fileProperty("location").withNormalization(Normalization.classpath().build());
        }
    }

    /**
     * If setFJavadocVersion is missing, the exception skips validateStandardDocletOptions as well,
     * and the mojo is left as it was.
     */
    private static void applyJavadocExecutable(Reflector reflector) {
        try {
            String javadocExecutable = reflector.field("javadocExecutable", String.class).get();
            reflector.invoke("setFJavadocVersion", Void.class, new File(javadocExecutable));
            reflector.invoke("validateStandardDocletOptions", Void.class);
        } catch (NoSuchMethodException ignore) {
        }
    }

    /**
     * Each element returned by collectResourcesArtifacts is resolved to a file, and the raw
     * resourcesArtifacts configuration is ignored.
     */
    private static void addResourcesArtifacts(MojoContext<Mojo> ctx, Reflector reflector) {
        ctx.eachElement("collectResourcesArtifacts", Object.class, r -> addResolvedResourcesArtifact(r, reflector));
        ctx.inputs().ignore("resourcesArtifacts");
    }

    /**
     * A null artifact, or a mojo without createAndResolveArtifact, adds no input for that element.
     */
    private static void addResolvedResourcesArtifact(MojoContext<?> ctx, Reflector reflector) {
        try {
            Artifact artifact = reflector.invoke("createAndResolveArtifact", Artifact.class, ctx.getValue());
            if (artifact != null) {
                ctx.inputs().fileValue("resourcesArtifact", artifact.getFile()).withNormalization(Normalization.classpath().build());
            }
        } catch (NoSuchMethodException ignore) {
        }
    }

    /**
     * Uses the same split-and-register pattern as the classpath. The artifact-based taglet fields
     * and the lowercase tagletpath are ignored.
     */
    private static void addTagletPath(MojoContext<Mojo> ctx, Reflector reflector) {
        reflector
            .field("tagletPath", String.class).map(p -> splitPath(p, File.pathSeparator)).registerFileInput(ctx.inputs()).withNormalization(Normalization.classpath().build());
        ctx.inputs().ignore("tagletArtifact").ignore("tagletArtifacts").ignore("tagletpath");
    }

    /**
     * The mojo fills the list that is passed in. If addTaglets does not exist, the list comes back
     * empty.
     */
    private static List<String> collectTaglets(Reflector reflector) {
        List<String> taglets = new ArrayList<>();
        try {
            reflector.invoke("addTaglets", Void.class, taglets);
        } catch (NoSuchMethodException ignore) {
        }
        return taglets;
    }

    /**
     * docletPath is tracked only when the doclet field exists and is non-null; otherwise it is
     * ignored. The doclet field itself is registered in both cases.
     */
    private static void addDocletPath(MojoContext<Mojo> ctx, Reflector reflector) {
        ReflectedValue<String> doclet = reflector.field("doclet", String.class);
        if (doclet.isPresent() && doclet.getOrNull() != null) {
            reflector
                .field("docletPath", String.class).map(p -> splitPath(p, File.pathSeparator)).registerFileInput(ctx.inputs()).withNormalization(Normalization.classpath().build());
        } else {
            ctx.inputs().ignore("docletPath");
        }
        doclet.registerInput(ctx.inputs());
        ctx.inputs().ignore("docletArtifact").ignore("docletArtifacts");
    }

    private static void addExtdirs(MojoContext<Mojo> ctx, Reflector reflector) {
        // Splits on both ':' and ';' whatever the platform separator, e.g. "a:b;;c" gives [a, b,
        // c]. A drive letter colon such as in "C:\dir" or "C:/dir" is kept within its entry.
        reflector.field("extdirs", String.class).map(dir -> splitPath(dir, ";|(?<!(?:^|[:;])[A-Za-z]):|(?<=(?:^|[:;])[A-Za-z]):(?![\\\\/])")).registerFileInput(ctx.inputs()).withNormalization(Normalization.classpath().build());
    }

    /**
     * The lowercase bootclasspath and bootclasspathArtifacts are ignored; only the split
     * bootclassPath entries are tracked.
     */
    private static void addBootclassPath(MojoContext<Mojo> ctx, Reflector reflector) {
        reflector.field("bootclassPath", String.class).map(path -> splitPath(path, File.pathSeparator)).registerFileInput(ctx.inputs()).withNormalization(Normalization.classpath().build());
        ctx.inputs().ignore("bootclasspath").ignore("bootclasspathArtifacts");
    }

    /**
     * Raw casts are needed because the value's type is known only at runtime. A list whose first
     * element's simple class name is JavadocModule is registered per module. Any other list,
     * including an empty one, is registered whole under "sourcePaths". For a map, each key becomes
     * an input key. A value that is neither a list nor a map registers nothing.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void addSourcePaths(MojoContext<?> ctx, ReflectedValue<List<String>> sourceIncludes, ReflectedValue<List<String>> sourceExcludes) {
        if (ctx.getValue() instanceof List) {
            List<?> sourcePaths = (List) ctx.getValue();
            // a list of JavadocModule objects is registered per module, keyed by the module's ga
            if (!sourcePaths.isEmpty() && "JavadocModule".equals(sourcePaths.get(0).getClass().getSimpleName())) {
                for (Object javadocModule : sourcePaths) {
                    Reflector reflector = Reflector.of(javadocModule);
                    // Each module's ga string becomes the input key, and its raw sourcePaths field
                    // becomes the file value.
                    String key = reflector.field("ga", String.class).get();
                    Object value = reflector.rawField("sourcePaths").get();
                    addSourcePath(ctx, key, value, sourceIncludes, sourceExcludes);
                }
            } else {
                addSourcePath(ctx, "sourcePaths", sourcePaths, sourceIncludes, sourceExcludes);
            }
        }
        if (ctx.getValue() instanceof Map) {
            Map<String, Collection<Path>> sourcePaths = (Map) ctx.getValue();
            for (Map.Entry<String, Collection<Path>> entry : sourcePaths.entrySet()) {
                addSourcePath(ctx, entry.getKey(), entry.getValue(), sourceIncludes, sourceExcludes);
            }
        }
    }

    /**
     * Include patterns are applied before exclude patterns, and then classpath normalization is
     * set on the same entry.
     */
    private static void addSourcePath(MojoContext<?> ctx, String key, Object value, ReflectedValue<List<String>> sourceIncludes, ReflectedValue<List<String>> sourceExcludes) {
        MojoContext.ConfigEntry sourcePath = ctx.inputs().fileValue(key, value);
        sourceIncludes.applyIncludes(sourcePath);
        sourceExcludes.applyExcludes(sourcePath);
        sourcePath.withNormalization(Normalization.classpath().build());
    }

    /**
     * Each group element contributes only its title and packages, and the raw groups field is
     * ignored.
     */
    private static void addGroups(MojoContext<Mojo> ctx) {
        ctx.eachElement("groups", Object.class, JavadocMojoConfigurer::addGroupOptions);
        ctx.inputs().ignore("groups");
    }

    private static void addGroupOptions(MojoContext<?> ctx) {
        ctx.inputs().property("title").property("packages");
    }

    /**
     * The help file is found by calling getHelpFile with outputDirectory. It is null when that
     * method is missing or returns an empty Optional. Its normalization is ignored-path, like
     * javadocDirectory.
     */
    private static void addHelpFile(MojoContext<Mojo> ctx, Reflector reflector, File outputDirectory) {
        ctx.inputs().fileValue("helpfile", getOptionalProperty(reflector, "getHelpFile", outputDirectory)).withNormalization(Normalization.forStrategy(Normalization.NormalizationStrategy.IGNORED_PATH).build());
    }

    /**
     * Each dependency link is tracked by its coordinates and url.
     */
    private static void addDependencyLinks(MojoContext<Mojo> ctx) {
        ctx.eachElement("dependencyLinks", Object.class, JavadocMojoConfigurer::addDependencyLinkOptions);
    }

    private static void addDependencyLinkOptions(MojoContext<?> ctx) {
        ctx
            .inputs()
            .property("groupId")
            .property("artifactId")
            .property("classifier")
            .property("url");
    }

    /**
     * Each offline link contributes its url and its location file, with classpath normalization.
     */
    private static void addOfflineLinks(MojoContext<Mojo> ctx) {
        ctx.eachElement("offlineLinks", Object.class, JavadocMojoConfigurer::addOfflineLinkOptions);
    }

    private static void addOfflineLinkOptions(MojoContext<?> ctx) {
        ctx.inputs().property("url").fileProperty("location").withNormalization(Normalization.classpath().build());
    }

    /**
     * Tags come from the mojo's collectTags result, and the raw tags field is ignored.
     */
    private static void addTags(MojoContext<Mojo> ctx) {
        ctx.eachElement("collectTags", Object.class, JavadocMojoConfigurer::addTagOptions);
        ctx.inputs().ignore("tags");
    }

    private static void addTagOptions(MojoContext<?> ctx) {
        ctx
            .inputs()
            .property("name")
            .property("placement")
            .property("head");
    }

    /**
     * The stylesheet name is ignored, while the resolved stylesheetfile is tracked with
     * relative-path normalization. Each addStylesheets entry is then resolved against
     * javadocDirectory and registered under its own name.
     */
    private static void addStylesheets(MojoContext<Mojo> ctx, Reflector reflector, File outputDirectory) {
        ctx.inputs().ignore("stylesheet").fileValue("stylesheetfile", getOptionalProperty(reflector, "getStylesheetFile", outputDirectory)).withNormalization(Normalization.relativePath().build());

        File javadocDirectory = reflector.field("javadocDirectory", File.class).get();
        ctx.eachElement("addStylesheets", String.class, subContext -> {
            try {
                // requireNonNull turns a null return into an exception. Like any other failure, it
                // is caught below, and that stylesheet entry is skipped.
                @SuppressWarnings("unchecked") Optional<File> stylesheet = Objects.requireNonNull(reflector.invoke("getAddStylesheet", Optional.class, javadocDirectory, subContext.getValue()));
                subContext.inputs().fileValue(subContext.getValue(), stylesheet.orElse(null));
            } catch (Exception ignore) {
            }
        });
    }

    /**
     * Calls the named method with outputDirectory and unwraps an Optional result. An empty
     * Optional or a missing method gives null, and any other result is returned as is.
     */
    @Nullable
    private static Object getOptionalProperty(Reflector reflector, String propertyName, File outputDirectory) {
        try {
            Object helpFile = reflector.invoke(propertyName, Object.class, outputDirectory);
            if (helpFile instanceof Optional) {
                helpFile = ((Optional<?>) helpFile).orElse(null);
            }
            return helpFile;
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    /**
     * The separator is used as a regex. Empty pieces are removed, because split keeps leading and
     * inner empties. For example, ":a::b" gives ["", "a", "", "b"], which becomes [a, b]. A null
     * path gives an empty array.
     */
    private static String[] splitPath(@Nullable String path, String pathSeparator) {
        if (path != null) {
            return filterPaths(path.split(pathSeparator), JavadocMojoConfigurer.<String>negate(String::isEmpty));
        } else {
            return new String[0];
        }
    }

    /**
     * This generic helper gives String::isEmpty the type Predicate<String>, so that negate can be
     * called on it.
     */
    private static <T> Predicate<T> negate(Predicate<T> predicate) {
        return predicate.negate();
    }

    /**
     * Keeps the elements that pass the filter, in their original order, and returns them as a new
     * array.
     */
    private static String[] filterPaths(String[] array, Predicate<String> filter) {
        return Arrays.stream(array).filter(filter).toArray(String[]::new);
    }

}
