package com.torronix.maven.filehash;

import com.torronix.maven.common.inject.BindingModule;
import com.torronix.maven.events.ChangeListener;

import org.apache.maven.AbstractMavenLifecycleParticipant;

/**
 * Binds FileTimeResolutions as an event spy so it receives the execution request, FileSnapshotCache
 * and CachingFileHasher as change listeners, and FileSnapshotCache as a lifecycle participant so it
 * is told of the session's end.
 */
public class CacheModule extends BindingModule {

    @Override
    protected void configure() {
        bindEventSpy(FileTimeResolutions.class);
        bindImplementation(ChangeListener.class, FileSnapshotCache.class);
        bindImplementation(ChangeListener.class, CachingFileHasher.class);
        bindImplementation(AbstractMavenLifecycleParticipant.class, FileSnapshotCache.class);
    }
}
