/*
 * Registers the build, session and project scopes under their annotations. The build scope
 * instance is also bound so other code can call startBuild and endBuild. The session and project
 * scopes are bound as lifecycle listeners because lifecycle callbacks drive their entry and exit.
 */
package com.torronix.maven.common.scope;

public class ScopeModule extends ModuleBase {

    @Override
    protected void configure() {
        BuildScope buildScope = new BuildScope();
        bindScope(BuildScoped.class, buildScope);
        // The instance bound here is the same one used for the annotation, so startBuild and
        // endBuild change the cache Guice actually reads.
        bind(BuildScope.class).toInstance(buildScope);

        MavenSessionScope mavenSessionScope = new MavenSessionScope();
        bindScope(SessionScoped.class, mavenSessionScope);
        bindLifecycleListener(mavenSessionScope);

        MavenProjectScope mavenProjectScope = new MavenProjectScope();
        bindScope(ProjectScoped.class, mavenProjectScope);
        bindLifecycleListener(mavenProjectScope);
    }

}
