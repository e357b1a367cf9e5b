/*
 * Recognises JVM agent options that start with -agentlib:, -agentpath: or -javaagent:. For each
 * one, the text before the first '=' is recorded as a File in agentJars. Each comma-separated
 * key=value parameter is passed to the combined handler, followed by parametersComplete.
 * handleArgument returns false for any other argument, and finish does nothing.
 */
package com.torronix.develocity.agent.javaagent;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

public class JavaAgentOptions implements JavaAgentOption {
    private static final Set<String> AGENT_OPTION_PREFIXES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
        "-agentlib:",
        "-agentpath:",
        "-javaagent:"
    )));

    private final AgentArgumentHandler handler;

    /**
     * Stays null until the first agent option is matched.
     */
    protected List<File> agentJars;

    public JavaAgentOptions(AgentArgumentHandler... handlers) {
        this.handler = new AgentArgumentHandlers(handlers);
    }

    @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "Not used for reading the content of Java agent JARs")
    @Override
    public boolean handleArgument(String arg) {
        Optional<String> agentPrefix = AGENT_OPTION_PREFIXES.stream().filter(arg::startsWith).findFirst();
        if (!agentPrefix.isPresent()) {
            return false;
        }

        if (agentJars == null) {
            agentJars = new ArrayList<>();
        }

        String optionWithoutPrefix = arg.substring(agentPrefix.get().length());
        // The limit of 2 splits only at the first '='. For example, "-javaagent:a.jar=x=1,y" gives
        // the path "a.jar" and the parameter string "x=1,y", which produces
        // handleParameter("a.jar","x","1") and then handleParameter("a.jar","y",null).
        String[] pathAndParamString = optionWithoutPrefix.split("=", 2);
        String jarPath = pathAndParamString[0];
        agentJars.add(new File(jarPath));

        // Parse parameter key/values
        if (pathAndParamString.length > 1) {
            String parameterString = pathAndParamString[1];
            String[] parameters = parameterString.split(",");
            for (String parameter : parameters) {
                String[] keyValue = parameter.split("=", 2);
                String key = keyValue[0];
                String value = keyValue.length > 1 ? keyValue[1] : null;
                handler.handleParameter(jarPath, key, value);
            }
            // Called once per option, and only when that option carried a parameter string.
            handler.parametersComplete();
        }
        return true;
    }

    @Override
    public void finish() {
    }
}
