/*
 * Maven event spy that, through an injected provider, forces the API singleton to be built when
 * Maven initialises its event spies, before any project work; it reacts to no other event.
 */
package com.torronix.maven.entrypoint;

import com.google.inject.Provider;
import com.torronix.maven.extension.api.GradleEnterpriseApi;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.maven.eventspy.AbstractEventSpy;
import org.apache.maven.eventspy.EventSpy;

@Singleton
public final class GradleEnterpriseEventSpy extends AbstractEventSpy {
    private final Provider<GradleEnterpriseApi> apiProvider;

    @Inject
    public GradleEnterpriseEventSpy(Provider<GradleEnterpriseApi> gradleEnterpriseApi) {
        apiProvider = gradleEnterpriseApi;
    }

    @Override
    public void init(EventSpy.Context context) {
        apiProvider.get(); // eagerly creates the API instance when the event spy is initialized
    }
}
