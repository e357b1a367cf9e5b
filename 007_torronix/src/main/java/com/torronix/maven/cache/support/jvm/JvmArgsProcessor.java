/*
 * Splits a JVM command line into cache inputs: file sets for the splash image, dock icon, boot
 * class path and agent paths, nested system properties, Jacoco agent outputs, and a plain list of
 * whatever is left. process passes each argument along a fixed chain of handlers, and the first
 * handler that returns true claims it. Handlers mostly only collect while claiming. After all
 * arguments are seen, finish runs on every handler in chain order and registers inputs; Jacoco
 * outputs are the exception, registered as soon as their options are read.
 */
package com.torronix.maven.cache.support.jvm;

import com.torronix.maven.cache.support.BuildContext;
import com.torronix.maven.build.cache.normalization.CommandLine;
import com.torronix.maven.build.cache.normalization.PathType;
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

/**
 * Extract cacheable components from JVM args.
 *
 * The paths of the following arguments are registered as ignored paths:
 *
 *   - {@code -splash:}
 *   - {@code -Xdock:icon}
 */
public class JvmArgsProcessor {

    public void process(BuildContext<CommandLine> context) {
        // Handlers keep state in fields, so each call builds a fresh chain; reusing one would
        // carry paths and arguments over from an earlier command line.
        ArgHandler handler = createHandler();
        for (String argument : context.getValue().getArguments()) {
            handler.handleArg(argument, context);
        }
        handler.finish(context);
    }

    private ArgHandler createHandler() {
        // Order matters: XxOptionHandler runs before XOptionHandler because every "-XX:" argument
        // also starts with "-X", and UnrecognizedArgHandler comes last because it claims
        // everything.
        return new CompositeHandler(
            new SplashHandler(),
            new XxOptionHandler(),
            new XOptionHandler(),
            new SystemPropertyHandler(),
            new JavaAgentHandler(),
            new UnrecognizedArgHandler()
        );
    }

    private interface ArgHandler {
        /**
         * Handles a specific argument.
         *
         * @return {@code true} if the argument was handled, {@code false} otherwise
         */
        boolean handleArg(String argument, BuildContext<?> context);

        /**
         * Finish the handling of arguments.
         *
         * Used to register any resources extracted during argument handling.
         */
        void finish(BuildContext<?> context);
    }

    private static final class CompositeHandler implements ArgHandler {
        private final List<ArgHandler> handlers;

        private CompositeHandler(ArgHandler... handlers) {
            this(ImmutableList.copyOf(handlers));
        }

        private CompositeHandler(List<ArgHandler> handlers) {
            this.handlers = handlers;
        }

        @Override
        public boolean handleArg(String argument, BuildContext<?> context) {
            // First match wins, so later handlers never see an argument that an earlier one
            // claimed.
            for (ArgHandler handler : handlers) {
                if (handler.handleArg(argument, context)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public void finish(BuildContext<?> context) {
            // Every handler finishes, even one that claimed nothing, and each decides for itself
            // whether it has anything to register.
            for (ArgHandler handler : handlers) {
                handler.finish(context);
            }
        }
    }

    private static final class SplashHandler implements ArgHandler {
        /**
         * Only the last -splash: argument is kept; an earlier one is overwritten.
         */
        private String splashPath;

        @Override
        public boolean handleArg(String argument, BuildContext<?> context) {
            if (argument.startsWith("-splash:")) {
                // 8 is the length of "-splash:", so "-splash:img/s.png" gives "img/s.png".
                splashPath = argument.substring(8);
                return true;
            } else {
                return false;
            }
        }

        @Override
        public void finish(BuildContext<?> context) {
            if (splashPath != null) {
                context.inputs().fileSet("splash", splashPath).withPathType(PathType.IGNORED_PATH);
            }
        }
    }

    private static final class XxOptionHandler implements ArgHandler {
        /**
         * Names of -XX options that are claimed and then dropped without entering any input.
         */
        private static final Set<String> knownOptions = ImmutableSet.of(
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
        public boolean handleArg(String argument, BuildContext<?> context) {
            if (argument.startsWith("-XX:")) {
                return parseOption(argument, context);
            }
            return false;
        }

        private boolean parseOption(String option, BuildContext<?> context) {
            // Strips "-XX:" and splits at the first "=", e.g. "-XX:HeapDumpPath=/tmp/d" gives name
            // "HeapDumpPath"; "-XX:+UseG1GC" gives name "+UseG1GC" and no value.
            String[] parts = StringUtils.split(option.substring(4), "=", 2);
            String name = parts[0];
            String value = parts.length < 2 ? null : parts[1];
            return isKnownOption(name, value, context);
        }

        private boolean isKnownOption(String name, String value, BuildContext<?> context) {
            // Only the name decides. An unknown -XX option returns false and moves on to
            // XOptionHandler, where "-XX:+UseG1GC" splits into name "X" and value "+UseG1GC",
            // matches nothing there, and ends in jvmArgs.
            return knownOptions.contains(name);
        }

        @Override
        public void finish(BuildContext<?> context) {
        }
    }

    private static final class XOptionHandler implements ArgHandler {
        private static final Set<String> knownOptions = ImmutableSet.of(
            "loggc"
        );

        private List<String> bootClasspath;
        private String dockIcon;

        @Override
        public boolean handleArg(String argument, BuildContext<?> context) {
            if (argument.startsWith("-X")) {
                return parseOption(argument, context);
            }
            return false;
        }

        private boolean parseOption(String option, BuildContext<?> context) {
            // Strips "-X" and splits at the first ":", e.g. "-Xdock:icon:/a/i.icns" gives name
            // "dock" and value "icon:/a/i.icns"; "-Xmx2g" gives name "mx2g", which matches nothing
            // and ends in jvmArgs.
            String[] parts = StringUtils.split(option.substring(2), ":", 2);
            String name = parts[0];
            String value = parts.length < 2 ? null : parts[1];
            return handleNameValue(name, value, context);
        }

        private boolean handleNameValue(String name, String value, BuildContext<?> context) {
            // startsWith also covers variants such as "bootclasspath/a", and all of them append to
            // one list in argument order. With no value, StringUtils.split returns null and
            // requireNonNull throws NullPointerException.
            if (name.startsWith("bootclasspath")) {
                if (bootClasspath == null) {
                    bootClasspath = new ArrayList<>();
                }
                bootClasspath.addAll(Arrays.asList(Objects.requireNonNull(StringUtils.split(value, File.pathSeparator))));
                return true;
            } else if (name.equals("dock")) {
                // Only "-Xdock:icon:" is claimed; other dock options return false and end in
                // jvmArgs, and "-Xdock" with no value throws NullPointerException here.
                if (Objects.requireNonNull(value).startsWith("icon:")) {
                    dockIcon = value.substring(5);
                    return true;
                }
                return false;
            } else {
                // -Xloggc is claimed and dropped, the same as the known -XX options.
                return knownOptions.contains(name);
            }
        }

        @Override
        public void finish(BuildContext<?> context) {
            if (bootClasspath != null) {
                // The boot class path is registered with the CLASSPATH path type, unlike the
                // splash and dock icon paths.
                context.inputs().fileSet("bootclasspath", bootClasspath).withPathType(PathType.CLASSPATH);
            }
            if (dockIcon != null) {
                context.inputs().fileSet("dock:icon", dockIcon).withPathType(PathType.IGNORED_PATH);
            }
        }
    }

    private static final class SystemPropertyHandler implements ArgHandler {
        /**
         * LinkedHashMap keeps first-appearance order; a repeated -D name overwrites the earlier
         * value but keeps its original position.
         */
        private Map<String, String> properties = new LinkedHashMap<>();

        @Override
        public boolean handleArg(String argument, BuildContext<?> context) {
            if (argument.startsWith("-D")) {
                return parseProperty(argument, context);
            }
            return false;
        }

        private boolean parseProperty(String property, BuildContext<?> context) {
            // Splits at the first "=", e.g. "-Dk=a=b" maps "k" to "a=b", and "-Dflag" maps "flag"
            // to null.
            String[] parts = StringUtils.split(property.substring(2), "=", 2);
            String name = parts[0];
            String value = parts.length < 2 ? null : parts[1];
            return putProperty(name, value, context);
        }

        private boolean putProperty(String name, String value, BuildContext<?> context) {
            properties.put(name, value);
            // Every -D argument is claimed, so system properties never reach jvmArgs.
            return true;
        }

        @Override
        public void finish(BuildContext<?> context) {
            if (!properties.isEmpty()) {
                // The collected map is handed to SystemPropertiesProcessor under the nested name
                // "systemProperties".
                context.nested("systemProperties", properties, nested -> new SystemPropertiesProcessor().process(nested));
            }
        }
    }

    private static final class UnrecognizedArgHandler implements ArgHandler {
        private List<String> args;

        @Override
        public boolean handleArg(String argument, BuildContext<?> context) {
            // Created lazily so that finish can skip the jvmArgs property when nothing was left
            // over.
            if (args == null) {
                args = new ArrayList<>();
            }
            args.add(argument);
            // Always true, so at the end of the chain it takes every argument no earlier handler
            // claimed.
            return true;
        }

        @Override
        public void finish(BuildContext<?> context) {
            if (args != null) {
                context.inputs().property("jvmArgs", CommandLine.fromIterable(args));
            }
        }
    }

    private static final class JavaAgentHandler implements ArgHandler {
        private static final Set<String> agentPrefixes = ImmutableSet.of("-agentlib:", "-agentpath:", "-javaagent:");

        /**
         * Jacoco comes first, so its keys are handled before the catch-all AgentArgsHandler sees
         * them; this one instance collects across all agent arguments.
         */
        private final AgentArgHandler agentArgHandler = new AgentHandlerComposite(
            new JacocoAgentHandler(),
            new AgentArgsHandler()
        );

        private List<File> agentPaths;

        @Override
        public boolean handleArg(String argument, BuildContext<?> context) {
            // The three prefixes do not overlap, so at most one of them can match.
            Optional<String> prefix = agentPrefixes.stream().filter(argument::startsWith).findFirst();
            if (!prefix.isPresent()) {
                return false;
            }

            if (agentPaths == null) {
                agentPaths = new ArrayList<>();
            }
            // e.g. "-javaagent:/lib/jacocoagent.jar=destfile=out.exec,append=true" gives path
            // "/lib/jacocoagent.jar" and options "destfile=out.exec,append=true".
            String[] agentPathAndArgs = StringUtils.split(argument.substring(prefix.get().length()), "=", 2);
            String agentPath = agentPathAndArgs[0];
            // The path is kept whether or not options follow; for -agentlib: it is the library
            // name as written.
            agentPaths.add(new File(agentPath));
            if (agentPathAndArgs.length > 1) {
                // Options are split at every comma, so a comma inside an option value splits that
                // value too.
                String[] agentArgs = StringUtils.split(agentPathAndArgs[1], ',');
                for (String agentArg : agentArgs) {
                    // The split happens at the first "=" only, so "a=b=c" gives the key "a" and
                    // the value "b=c".
                    String[] keyValue = StringUtils.split(agentArg, "=", 2);
                    String key = keyValue[0];
                    String value = keyValue.length > 1 ? keyValue[1] : null; // value is optional
                    agentArgHandler.handleAgentArg(agentPath, key, value, context);
                }
                // The same agent-argument handlers collect across all agent arguments. Their
                // finish runs once, after all arguments are seen.
            }
            return true;
        }

        @Override
        public void finish(BuildContext<?> context) {
            if (agentPaths != null) {
                // Agent paths go in as one CLASSPATH file set, in argument order.
                context.inputs().fileSet("javaAgents", agentPaths).withPathType(PathType.CLASSPATH);
            }
            agentArgHandler.finish(context);
        }
    }

    private static final class AgentHandlerComposite implements AgentArgHandler {
        private final List<AgentArgHandler> handlers;

        private AgentHandlerComposite(AgentArgHandler... handlers) {
            this(ImmutableList.copyOf(handlers));
        }

        private AgentHandlerComposite(List<AgentArgHandler> handlers) {
            this.handlers = handlers;
        }

        @Override
        public boolean handleAgentArg(String agentPath, String key, String value, BuildContext<?> context) {
            // Same first-match rule as CompositeHandler: JacocoAgentHandler declines non-Jacoco
            // agents, and AgentArgsHandler takes the rest.
            for (AgentArgHandler handler : handlers) {
                if (handler.handleAgentArg(agentPath, key, value, context)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public void finish(BuildContext<?> context) {
            for (AgentArgHandler handler : handlers) {
                handler.finish(context);
            }
        }
    }

    private interface AgentArgHandler {
        boolean handleAgentArg(String agentName, String key, String value, BuildContext<?> context);

        void finish(BuildContext<?> context);
    }

    private static final class AgentArgsHandler implements AgentArgHandler {
        private List<String> args;

        @Override
        public boolean handleAgentArg(String agentName, String key, String value, BuildContext<?> context) {
            // Options of all non-Jacoco agents go into one flat list without the agent name, e.g.
            // "-agentlib:jdwp=transport=dt_socket,server=y" adds "transport", "dt_socket",
            // "server", "y".
            if (args == null) {
                args = new ArrayList<>();
            }
            args.add(key);
            if (value != null) {
                args.add(value);
            }
            return true;
        }

        @Override
        public void finish(BuildContext<?> context) {
            if (args != null) {
                context.inputs().property("javaAgentArgs", CommandLine.fromIterable(args));
            }
        }
    }

    private static final class JacocoAgentHandler implements AgentArgHandler {
        private List<String> args;

        @Override
        public boolean handleAgentArg(String agentName, String key, String value, BuildContext<?> context) {
            // Matches any agent whose path contains "jacoco", case-sensitively.
            if (!agentName.contains("jacoco")) {
                return false;
            }

            // Created before the switch, so any Jacoco option, even destfile alone, makes finish
            // record jacoco.args, possibly as an empty command line.
            if (args == null) {
                args = new ArrayList<>();
            }
            switch (key) {
                case "destfile":
                    // The assert only checks when assertions are enabled; otherwise a missing
                    // value reaches new File(null), which throws NullPointerException.
                    assert value != null;
                    context.outputs().file("jacoco.destfile", new File(value));
                    break;
                case "classdumpdir":
                    assert value != null;
                    context.outputs().directory("jacoco.classdumpdir", new File(value));
                    break;
                case "append":
                    // Boolean.valueOf is true only for "true" in any case; null or any other value
                    // records nothing, so append=false and an omitted append look the same.
                    if (Boolean.valueOf(value)) {
                        context.outputs().property("jacoco.append", "true");
                    }
                    break;
                default:
                    // Other keys, e.g. "includes" with its value, are kept as key then value in
                    // jacoco.args.
                    args.add(key);
                    if (value != null) {
                        args.add(value);
                    }
                    break;
            }
            return true;
        }

        @Override
        public void finish(BuildContext<?> context) {
            if (args != null) {
                context.inputs().property("jacoco.args", CommandLine.fromIterable(args));
            }
        }
    }
}
