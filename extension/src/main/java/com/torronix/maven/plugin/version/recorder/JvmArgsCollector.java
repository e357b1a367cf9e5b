/*
 * Turns a command line's arguments into cache inputs and outputs on a MojoContext. collect builds
 * a fresh chain of stateful handlers, passes every argument to it, and then calls finish, which is
 * where most handlers write what they gathered. In the chain, the first handler that returns true
 * consumes an argument. System properties go on to SystemPropertiesCollector, agent options are
 * split into per-agent arguments for a second chain of the same shape, and whatever no earlier
 * handler claims ends up in the jvmArgs property. Arguments claimed only to be ignored are left
 * out of the inputs entirely.
 */
package com.torronix.maven.plugin.version.recorder;

import com.torronix.maven.caching.disabled.CommandLine;
import com.torronix.maven.caching.disabled.NormalizationStrategy;
import com.torronix.maven.mojo.config.property.MojoContext;
import com.torronix.maven.extension.internal.dep.com.google.common.collect.ImmutableList;
import com.torronix.maven.extension.internal.dep.com.google.common.collect.ImmutableSet;
import com.torronix.maven.extension.internal.dep.org.apache.commons.lang3.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

public class JvmArgsCollector {

    /**
     * Handlers gather into their fields while arguments arrive and write inputs in finish, so
     * finish must come after the loop, once.
     */
    public void collect(MojoContext<CommandLine> context) {
        // A new chain per call keeps handler fields from carrying values over from one command
        // line to the next.
        ArgHandler handler = createHandlerChain();
        for (String arg : context.getSource().getArguments()) {
            handler.handleArgument(arg, context);
        }
        handler.finish(context);
    }

    /**
     * JvmArgsHandler claims every argument, so it must stay last; any handler placed after it
     * would never receive an argument.
     */
    private ArgHandler createHandlerChain() {
        return new ArgHandlerChain(
            new SplashScreenHandler(),
            new XxOptionHandler(),
            new XOptionHandler(),
            new SystemPropertyHandler(),
            new JavaAgentHandler(),
            new JvmArgsHandler()
        );
    }

    // -----------------------------------------------------------------------
    // ArgHandler
    // -----------------------------------------------------------------------

    private interface ArgHandler {
        /**
         * Returns true when the argument is consumed, which stops the chain from offering it to
         * later handlers.
         */
        boolean handleArgument(String argument, MojoContext<?> context);
        /**
         * Called after all arguments; handlers that collected nothing write nothing.
         */
        void finish(MojoContext<?> context);
    }

    private static final class ArgHandlerChain implements ArgHandler {
        private final List<ArgHandler> handlers;

        private ArgHandlerChain(ArgHandler... handlers) {
            // ImmutableList.copyOf copies the varargs array into an immutable list, so the handler
            // order is fixed at construction.
            this(ImmutableList.copyOf(handlers));
        }

        private ArgHandlerChain(List<ArgHandler> handlers) {
            this.handlers = handlers;
        }

        @Override
        public boolean handleArgument(String argument, MojoContext<?> context) {
            for (ArgHandler handler : handlers) {
                // The first handler that returns true wins and the rest never see the argument.
                if (handler.handleArgument(argument, context)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public void finish(MojoContext<?> context) {
            // Every handler finishes in chain order, whether or not it claimed any argument, so
            // inputs are written in this order.
            for (ArgHandler handler : handlers) {
                handler.finish(context);
            }
        }
    }

    private static final class SplashScreenHandler implements ArgHandler {
        private String splashPath;

        @Override
        public boolean handleArgument(String argument, MojoContext<?> context) {
            if (argument.startsWith("-splash:")) {
                // Each -splash: argument overwrites the field, so only the last one is recorded.
                splashPath = argument.substring("-splash:".length());
                return true;
            }
            return false;
        }

        @Override
        public void finish(MojoContext<?> context) {
            if (splashPath != null) {
                context.inputs().fileSet("splash", splashPath).withNormalizer(NormalizationStrategy.IGNORED_PATH);
            }
        }
    }

    private static final class XxOptionHandler implements ArgHandler {
        /**
         * Options named here are consumed and left out of the inputs; any other -XX: option is not
         * claimed and lands verbatim in jvmArgs. For example, -XX:HeapDumpPath=/tmp/dump gives the
         * name HeapDumpPath and is dropped, while -XX:+UseG1GC gives +UseG1GC and falls through.
         */
        private static final Set<String> ignoredOptions = ImmutableSet.of(
            "ErrorFile",
            "FlightRecorderOptions",
            "StartFlightRecording",
            "CompilerDirectivesFile",
            "SharedArchiveFile",
            "SharedArchiveConfigFile",
            "SharedClassListFile",
            "LogFile",
            "HeapDumpPath",
            "AllocateHeapAt"
        );

        @Override
        public boolean handleArgument(String argument, MojoContext<?> context) {
            if (argument.startsWith("-XX:")) {
                return parseXxOption(argument, context);
            }
            return false;
        }

        private boolean parseXxOption(String option, MojoContext<?> context) {
            // Splits at the first '=' only, so a flag such as -XX:+UseG1GC has no value and value
            // is null.
            String[] parts = StringUtils.split(option.substring("-XX:".length()), "=", 2);
            String name = parts[0];
            String value = parts.length < 2 ? null : parts[1];
            return handleOption(name, value, context);
        }

        private boolean handleOption(String name, String value, MojoContext<?> context) {
            // Only the name decides; the parsed value is not used.
            return ignoredOptions.contains(name);
        }

        @Override
        public void finish(MojoContext<?> context) {
            // nop
        }
    }

    private static final class XOptionHandler implements ArgHandler {
        private static final Set<String> ignoredOptions = ImmutableSet.of(
            "loggc"
        );

        /**
         * Both stay null until a matching option appears, so finish writes no empty inputs.
         */
        private List<String> bootClasspath;
        private String dockIcon;

        @Override
        public boolean handleArgument(String argument, MojoContext<?> context) {
            // This also sees -XX: options that XxOptionHandler passed on; their name parses as X,
            // which matches nothing here, so they fall through.
            if (argument.startsWith("-X")) {
                return parseOption(argument, context);
            }
            return false;
        }

        private boolean parseOption(String option, MojoContext<?> context) {
            // The name runs from after -X to the first ':'; -Xmx512m gives the name mx512m with a
            // null value, is not claimed and lands in jvmArgs.
            String[] parts = StringUtils.split(option.substring("-X".length()), ":", 2);
            String name = parts[0];
            String value = parts.length < 2 ? null : parts[1];
            return handleOption(name, value, context);
        }

        private boolean handleOption(String name, String value, MojoContext<?> context) {
            // startsWith covers variants such as bootclasspath/a and bootclasspath/p, and all of
            // them merge into one list. On a ':' separator, -Xbootclasspath/a:x.jar:y.jar gives
            // the value x.jar:y.jar and the entries x.jar and y.jar. The value must be present: a
            // null value makes StringUtils.split return null and requireNonNull throw.
            if (name.startsWith("bootclasspath")) {
                if (bootClasspath == null) {
                    bootClasspath = new ArrayList<>();
                }
                bootClasspath.addAll(Arrays.asList(Objects.requireNonNull(StringUtils.split(value, File.pathSeparator))));
                return true;
            }
            // -Xdock:icon:/img/app.png records /img/app.png; other values such as name=App are not
            // claimed and fall through to jvmArgs. -Xdock with no value makes requireNonNull
            // throw.
            if (name.equals("dock")) {
                if (Objects.requireNonNull(value).startsWith("icon:")) {
                    dockIcon = value.substring("icon:".length());
                    return true;
                }
                return false;
            }
            return ignoredOptions.contains(name);
        }

        @Override
        public void finish(MojoContext<?> context) {
            if (bootClasspath != null) {
                context.inputs().fileSet("bootclasspath", bootClasspath).withNormalizer(NormalizationStrategy.CLASSPATH);
            }
            if (dockIcon != null) {
                context.inputs().fileSet("dock:icon", dockIcon).withNormalizer(NormalizationStrategy.IGNORED_PATH);
            }
        }
    }

    private static final class SystemPropertyHandler implements ArgHandler {
        /**
         * LinkedHashMap keeps first-appearance order; a repeated -D name keeps its first position
         * but takes the last value.
         */
        private Map<String, String> systemProperties = new LinkedHashMap<>();

        @Override
        public boolean handleArgument(String argument, MojoContext<?> context) {
            if (argument.startsWith("-D")) {
                return parseOption(argument, context);
            }
            return false;
        }

        private boolean parseOption(String property, MojoContext<?> context) {
            // -Dkey=a=b gives the name key and the value a=b; -Dflag gives a null value, which is
            // stored as null.
            String[] parts = StringUtils.split(property.substring("-D".length()), "=", 2);
            String name = parts[0];
            String value = parts.length < 2 ? null : parts[1];
            return handleOption(name, value, context);
        }

        private boolean handleOption(String name, String value, MojoContext<?> context) {
            // Every -D argument is claimed, so system properties never reach jvmArgs.
            systemProperties.put(name, value);
            return true;
        }

        @Override
        public void finish(MojoContext<?> context) {
            if (!systemProperties.isEmpty()) {
                // The map is not recorded directly; it goes to SystemPropertiesCollector through a
                // nested context under the name systemProperties.
                context.withValue("systemProperties", systemProperties,
                    nested -> new SystemPropertiesCollector().collect(nested));
            }
        }
    }

    private static final class JvmArgsHandler implements ArgHandler {
        /**
         * This stays null until the first argument arrives, so a command line fully consumed by
         * earlier handlers records no jvmArgs property.
         */
        private List<String> jvmArgs;

        @Override
        public boolean handleArgument(String argument, MojoContext<?> context) {
            if (jvmArgs == null) {
                jvmArgs = new ArrayList<>();
            }
            jvmArgs.add(argument);
            return true;
        }

        @Override
        public void finish(MojoContext<?> context) {
            if (jvmArgs != null) {
                context.inputs().property("jvmArgs", CommandLine.fromIterable(jvmArgs));
            }
        }
    }

    private static final class JavaAgentHandler implements ArgHandler {
        /**
         * The first matching prefix is used; no argument can start with two of these.
         */
        private static final Set<String> agentPrefixes = ImmutableSet.of(
            "-agentlib:",
            "-agentpath:",
            "-javaagent:"
        );

        /**
         * JacocoAgentHandler comes first because JavaAgentArgsHandler claims every argument it is
         * given.
         */
        private final AgentArgHandler agentArgHandler = new AgentArgHandlerChain(
            new JacocoAgentHandler(),
            new JavaAgentArgsHandler()
        );
        private List<File> javaAgentPaths;

        @Override
        public boolean handleArgument(String argument, MojoContext<?> context) {
            Optional<String> prefix = agentPrefixes.stream().filter(argument::startsWith).findFirst();
            if (!prefix.isPresent()) {
                return false;
            }

            if (javaAgentPaths == null) {
                javaAgentPaths = new ArrayList<>();
            }
            // -javaagent:/lib/jacocoagent.jar=destfile=target/jacoco.exec,append=true splits into
            // the path /lib/jacocoagent.jar and the options
            // destfile=target/jacoco.exec,append=true. Those options are then split on ',' into
            // two key-value pairs.
            String[] agentPathAndArgs = StringUtils.split(argument.substring(prefix.get().length()), "=", 2);
            String agentPath = agentPathAndArgs[0];
            // Every agent kind records its path here; for -agentlib:jdwp=..., the recorded entry
            // is the plain library name jdwp.
            javaAgentPaths.add(new File(agentPath));

            if (agentPathAndArgs.length > 1) {
                String[] agentArgs = StringUtils.split(agentPathAndArgs[1], ',');
                for (String agentArg : agentArgs) {
                    // The split happens at the first "=" only, so "k=v=w" gives the key "k" and the
                    // value "v=w".
                    String[] keyValue = StringUtils.split(agentArg, "=", 2);
                    String key = keyValue[0];
                    String value = keyValue.length > 1 ? keyValue[1] : null;
                    // The agent path is passed as the agent name, so which sub-handler applies
                    // depends on the path text.
                    agentArgHandler.handleAgentArgument(agentPath, key, value, context);
                }
            }

            return true;
        }

        @Override
        public void finish(MojoContext<?> context) {
            if (javaAgentPaths != null) {
                context.inputs().fileSet("javaAgents", javaAgentPaths).withNormalizer(NormalizationStrategy.CLASSPATH);
            }
            // The sub-handlers collect across all agents; their inputs are written once, here.
            agentArgHandler.finish(context);
        }
    }

    private interface AgentArgHandler {
        boolean handleAgentArgument(String agentName, String key, String value, MojoContext<?> context);
        void finish(MojoContext<?> context);
    }

    private static final class AgentArgHandlerChain implements AgentArgHandler {
        private final List<AgentArgHandler> handlers;

        private AgentArgHandlerChain(AgentArgHandler... handlers) {
            this(ImmutableList.copyOf(handlers));
        }

        private AgentArgHandlerChain(List<AgentArgHandler> handlers) {
            this.handlers = handlers;
        }

        @Override
        public boolean handleAgentArgument(String agentName, String key, String value, MojoContext<?> context) {
            for (AgentArgHandler handler : handlers) {
                // The first sub-handler that returns true takes the key-value pair.
                if (handler.handleAgentArgument(agentName, key, value, context)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public void finish(MojoContext<?> context) {
            for (AgentArgHandler handler : handlers) {
                handler.finish(context);
            }
        }
    }

    private static final class JavaAgentArgsHandler implements AgentArgHandler {

        private List<String> javaAgentArgs;

        @Override
        public boolean handleAgentArgument(String agentName, String key, String value, MojoContext<?> context) {
            // Keys and values are flattened into one list, so transport=dt_socket,server=y gives
            // transport, dt_socket, server and y. A key without '=' adds only the key.
            if (javaAgentArgs == null) {
                javaAgentArgs = new ArrayList<>();
            }
            javaAgentArgs.add(key);
            if (value != null) {
                javaAgentArgs.add(value);
            }
            return true;
        }

        @Override
        public void finish(MojoContext<?> context) {
            if (javaAgentArgs != null) {
                context.inputs().property("javaAgentArgs", CommandLine.fromIterable(javaAgentArgs));
            }
        }
    }

    private static final class JacocoAgentHandler implements AgentArgHandler {

        private List<String> jacocoArgs;

        @Override
        public boolean handleAgentArgument(String agentName, String key, String value, MojoContext<?> context) {
            // Matches any agent whose path contains jacoco; the match is case-sensitive.
            if (!agentName.contains("jacoco")) {
                return false;
            }

            // The list exists once any jacoco argument arrives, so jacoco.args is recorded even
            // when every argument was destfile, classdumpdir or append.
            if (jacocoArgs == null) {
                jacocoArgs = new ArrayList<>();
            }
            switch (key) {
                case "destfile":
                    // The assert runs only with assertions enabled; otherwise a missing value
                    // reaches new File(null), which throws NullPointerException.
                    assert value != null;
                    context.outputs().file("jacoco.destfile", new File(value));
                    break;
                case "classdumpdir":
                    assert value != null;
                    context.outputs().directory("jacoco.classdumpdir", new File(value));
                    break;
                case "append":
                    // Boolean.valueOf accepts true in any letter case and gives false for null, so
                    // only a true append writes the output; append=false records nothing.
                    if (Boolean.valueOf(value)) {
                        context.outputs().value("jacoco.append", "true");
                    }
                    break;
                default:
                    // Any other option is kept in jacoco.args, key first, then value when present.
                    jacocoArgs.add(key);
                    if (value != null) {
                        jacocoArgs.add(value);
                    }
                    break;
            }
            return true;
        }

        @Override
        public void finish(MojoContext<?> context) {
            if (jacocoArgs != null) {
                context.inputs().property("jacoco.args", CommandLine.fromIterable(jacocoArgs));
            }
        }
    }

}
