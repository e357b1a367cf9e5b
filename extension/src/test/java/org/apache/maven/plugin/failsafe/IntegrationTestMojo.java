package org.apache.maven.plugin.failsafe;

import java.io.File;

import org.apache.maven.plugin.AbstractMojo;

/**
 * A mojo under the name of failsafe's integration-test mojo, with the parameters its hook reads.
 */
public class IntegrationTestMojo extends AbstractMojo {
    private final File summaryFile;
    private final boolean skipITs = false;
    private final File defaultClassesDirectory = new File("target/classes");

    public IntegrationTestMojo(File summaryFile) {
        this.summaryFile = summaryFile;
    }

    @Override
    public void execute() {
    }
}
