/*
 * Binds the session and project scope annotations to their scope objects, and also binds the same
 * objects as a lifecycle participant and an event spy, so the session and execution events that
 * fill the scopes reach them.
 */
package com.torronix.maven.common.inject;

import org.apache.maven.AbstractMavenLifecycleParticipant;
import org.apache.maven.eventspy.EventSpy;

public class ScopeModule extends BindingModule {

    @Override
    protected void configure() {
        SessionScope sessionScope = new SessionScope();
        bindScope(SessionScoped.class, sessionScope);
        bindInstance(AbstractMavenLifecycleParticipant.class, sessionScope);

        ProjectScope projectScope = new ProjectScope();
        bindScope(ProjectScoped.class, projectScope);
        bindInstance(EventSpy.class, projectScope);
    }

}
