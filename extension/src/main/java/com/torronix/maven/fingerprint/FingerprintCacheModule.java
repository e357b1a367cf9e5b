package com.torronix.maven.fingerprint;

import com.google.inject.Scopes;
import com.google.inject.name.Names;
import com.torronix.maven.common.inject.BindingModule;

import org.gradle.api.internal.changedetection.state.FingerprintCache;

/**
 * The fingerprint cache kept in the storage directory across builds. What it does not hold yet is
 * computed afresh by the delegate.
 */
public class FingerprintCacheModule extends BindingModule {

    @Override
    protected void configure() {
        // One instance, so the entries it loads on start are the ones it saves on stop.
        bind(FingerprintCache.class).to(PersistentFingerprintCache.class).in(Scopes.SINGLETON);
        bind(FingerprintCache.class).annotatedWith(Names.named(PersistentFingerprintCache.delegateName)).to(NoOpFingerprintCache.class);
    }
}
