package com.example.scan;

import com.torronix.maven.extension.api.scan.BuildScanApi;

import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugins.annotations.Component;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;

/**
 * Tags the build scan, adds a value and a link, hides the user name and prints the published scan's id.
 */
@Mojo(name = "tag-build", defaultPhase = LifecyclePhase.VALIDATE, threadSafe = true)
public class TagBuildMojo extends AbstractMojo {

    @Component
    private BuildScanApi buildScan;

    @Override
    public void execute() {
        buildScan.tag("example");
        buildScan.value("Greeting", "hello");
        buildScan.link("Project", "https://example.com/greeter");
        buildScan.obfuscation(o -> o.username(name -> "user-" + name.length()));
        buildScan.buildScanPublished(scan -> System.out.println("Build scan id: " + scan.getBuildScanId()));
    }
}
