/*
 * Applies configured declarations to one mojo execution. It loads the project configuration and
 * picks the first plugin entry whose group and artifact match the running mojo. It applies that
 * entry's inputs, outputs, local state and nested or iterated properties to the context. It then
 * does the same for the first matching execution entry of that plugin, so execution settings are
 * added after plugin settings on the same context. Nested and iterated entries recurse through the
 * child contexts opened for each property or element.
 */
package com.torronix.maven.extraction;

import com.torronix.maven.common.configuration.GradleEnterpriseConfigurationLoader;
import com.torronix.maven.common.configuration.model.Execution;
import com.torronix.maven.common.configuration.model.GradleEnterpriseProjectConfiguration;
import com.torronix.maven.common.configuration.model.Inputs;
import com.torronix.maven.common.configuration.model.LocalState;
import com.torronix.maven.common.configuration.model.NestedProperty;
import com.torronix.maven.common.configuration.model.Outputs;
import com.torronix.maven.common.configuration.model.Plugin;
import com.torronix.maven.common.configuration.model.WithProperties;
import com.torronix.maven.caching.disabled.NormalizationStrategy;
import com.torronix.maven.caching.disabled.Normalizer;
import com.torronix.maven.mojo.config.property.MojoContext;
import com.torronix.maven.mojo.config.property.MojoInterceptor;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.inject.Inject;

import org.apache.maven.execution.MavenSession;
import org.apache.maven.plugin.Mojo;
import org.apache.maven.plugin.MojoExecution;

/**
 * Applies the configuration for a mojo.
 */
class MojoConfigurationApplier implements MojoInterceptor {

    private final GradleEnterpriseConfigurationLoader reader;

    @Inject
    public MojoConfigurationApplier(GradleEnterpriseConfigurationLoader configurationReader) {
        this.reader = configurationReader;
    }

    @Override
    public void apply(MojoContext<Mojo> ctx) {
        MavenSession session = ctx.getSession();
        GradleEnterpriseProjectConfiguration configuration = GradleEnterpriseConfigurationLoader.loadProjectConfiguration(ctx.getProject(), session);
        MojoExecution mojoExecution = ctx.getMojoExecution();

        // Only the first matching plugin entry is used; later entries for the same plugin are not
        // consulted.
        Optional<Plugin> matchedPlugin = configuration.plugins.stream()
            .filter(plugin -> matchesPlugin(plugin, mojoExecution, session))
            .findFirst();
        matchedPlugin.ifPresent(plugin -> applyWithProperties(plugin, ctx));

        // Executions are searched only inside the matched plugin, so an execution entry applies
        // only when its plugin entry matched.
        Optional<Execution> matchedExecution = matchedPlugin
            .flatMap(plugin -> plugin.executions.stream()
                                                .filter(execution -> matchesExecution(execution, mojoExecution))
                                                .findFirst());
        matchedExecution.ifPresent(execution -> applyWithProperties(execution, ctx));
    }

    /**
     * The same routine serves plugins, executions and nested properties, since each is a
     * WithProperties; the five steps run in this order on the given context.
     */
    private void applyWithProperties(WithProperties source, MojoContext<?> ctx) {
        applyInputs(source.inputs, ctx.inputs());
        applyOutputs(source.outputs, ctx.outputs());
        applyLocalState(source.localState, ctx.localState());
        applyNestedProperties(source.nestedProperties, ctx);
        applyIteratedProperties(source.iteratedProperties, ctx);
    }

    private void applyInputs(Inputs inputs, MojoContext.InputBuilder ctx) {
        inputs.fileSets.forEach(fileSet -> {
            // Without a configured id the file set is normalized by relative path; otherwise the
            // id is resolved through Normalizer.forId.
            Normalizer normalization = fileSet.normalization == null ? NormalizationStrategy.RELATIVE_PATH : Normalizer.forId(fileSet.normalization);
            MojoContext.FileSetBuilder fileProperty;
            // Empty paths mean the file set is read from the mojo property of the same name;
            // configured paths are passed as the value instead.
            if (fileSet.paths.isEmpty()) {
                fileProperty = ctx.fileSet(fileSet.name);
            } else {
                fileProperty = ctx.fileSet(fileSet.name, fileSet.paths);
            }

            if (fileSet.includesProperty != null) {
                fileProperty.includesFromProperty(fileSet.includesProperty);
            }

            if (fileSet.excludesProperty != null) {
                fileProperty.excludesFromProperty(fileSet.excludesProperty);
            }

            // The include and exclude lists are passed even when empty, alongside any pattern
            // properties set above.
            fileProperty.includes(fileSet.includes);
            fileProperty.excludes(fileSet.excludes);
            // withNormalizer is the last call because it returns the parent InputBuilder, not the
            // file set builder.
            fileProperty.withNormalizer(normalization);
        });

        inputs.properties.forEach(property -> {
            // A property configured without a value is read from the mojo instead of being
            // declared with the configured value.
            if (property.value == null) {
                ctx.property(property.name);
            } else {
                ctx.property(property.name, property.value);
            }
        });
        inputs.ignoredProperties.forEach(ctx::ignore);
    }

    private void applyOutputs(Outputs outputs, MojoContext.OutputBuilder ctx) {
        outputs.files.forEach(file -> {
            // A file without a path is taken from the mojo property of that name; directories
            // below follow the same rule.
            if (file.path == null) {
                ctx.file(file.name);
            } else {
                ctx.file(file.name, file.path);
            }
        });

        outputs.directories.forEach(directory -> {
            if (directory.path == null) {
                ctx.directory(directory.name);
            } else {
                ctx.directory(directory.name, directory.path);
            }
        });

        // Only the presence of a cacheable reason matters here; its text is not passed on, and the
        // goal is declared supported.
        if (outputs.cacheableBecause != null) {
            ctx.clearIfNotSupported();
        }
        // This runs after the supported declaration, so a configuration that sets both reasons
        // still declares the goal not cacheable with the given reason.
        if (outputs.notCacheableBecause != null) {
            ctx.notCacheable(outputs.notCacheableBecause);
        }
    }

    private void applyLocalState(LocalState localState,
                                 MojoContext.LocalStateBuilder ctx) {
        localState.fileSets.forEach(fileSet -> {
            if (fileSet.paths.isEmpty()) {
                ctx.files(fileSet.name);
            } else {
                ctx.files(fileSet.name, fileSet.paths);
            }
        });
    }

    private void applyNestedProperties(List<NestedProperty> nestedProperties, MojoContext<?> ctx) {
        // Each entry is applied to the child context for its property, which is opened only when
        // that property is present and not null; the entry's inputs and outputs are then declared
        // relative to that child.
        nestedProperties.forEach(p -> ctx.forProperty(p.name, nested -> applyWithProperties(p, nested)));
    }

    private void applyIteratedProperties(List<NestedProperty> iteratedProperties, MojoContext<?> ctx) {
        // Object.class lets every element pass the type check, so the entry is applied to each
        // non-null element of a list or array property.
        iteratedProperties.forEach(p -> ctx.forEachProperty(p.name, Object.class, nested -> applyWithProperties(p, nested)));
    }

    private boolean matchesPlugin(Plugin plugin, MojoExecution mojoExecution, MavenSession session) {
        return matchesPluginGroup(plugin, mojoExecution, session) && matchesArtifact(plugin, mojoExecution);
    }

    private boolean matchesPluginGroup(Plugin plugin, MojoExecution mojoExecution, MavenSession session) {
        // An entry without a groupId matches any group listed in the session's plugin groups; when
        // the entry and the execution both have a null groupId, Objects.equals matches as well.
        return Objects.equals(plugin.groupId, mojoExecution.getGroupId()) || (plugin.groupId == null && session.getPluginGroups().contains(mojoExecution.getGroupId()));
    }

    private boolean matchesArtifact(Plugin plugin, MojoExecution mojoExecution) {
        // The artifactId must match exactly, and a null artifactId matches only a null one.
        return Objects.equals(plugin.artifactId, mojoExecution.getArtifactId());
    }

    private boolean matchesExecution(Execution execution, MojoExecution mojoExecution) {
        // Execution ids are compared exactly, so an entry matches only the execution with that id.
        return Objects.equals(execution.id, mojoExecution.getExecutionId());
    }

}
