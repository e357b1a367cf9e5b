package com.torronix.maven.filehash;

import com.torronix.maven.common.inject.BindingModule;
import com.torronix.maven.events.ChangeListener;

/**
 * Binds FileTimeResolutions as an event spy so it receives the execution request, and
 * FileSnapshotCache as a change listener.
 */
public class CacheModule extends BindingModule {

    @Override
    protected void configure() {
        bindEventSpy(FileTimeResolutions.class);
        bindImplementation(ChangeListener.class, FileSnapshotCache.class);
    }
}
