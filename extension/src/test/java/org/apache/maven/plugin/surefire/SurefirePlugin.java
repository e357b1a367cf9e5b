package org.apache.maven.plugin.surefire;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.toolchain.Toolchain;

/**
 * A mojo under the name of surefire's test mojo, with the members test capture reads before it
 * starts a server; its one provider is named by the test.
 */
public class SurefirePlugin extends AbstractMojo {
    private final Toolchain toolchain = null;
    private List<String> cli = new ArrayList<>();
    private final File testClassesDirectory;
    private final String providerName;

    public SurefirePlugin(File testClassesDirectory, String providerName) {
        this.testClassesDirectory = testClassesDirectory;
        this.providerName = providerName;
    }

    public String getJvm() {
        return null;
    }

    public File getTestClassesDirectory() {
        return testClassesDirectory;
    }

    protected List<String> commandLineOptions() {
        return Collections.emptyList();
    }

    protected List<Provider> createProviders() {
        return Collections.singletonList(new Provider());
    }

    public class Provider {
        public String getProviderName() {
            return providerName;
        }
    }

    @Override
    public void execute() {
    }
}
