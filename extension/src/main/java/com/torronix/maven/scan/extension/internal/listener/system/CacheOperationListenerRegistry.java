/*
 * Registers cache operation callbacks by descriptor type; the descriptor's own type fixes the
 * result type R.
 */
package com.torronix.maven.scan.extension.internal.listener.system;

import com.torronix.maven.common.buildcache.spi.OperationDescriptor;

public interface CacheOperationListenerRegistry {
    <D extends OperationDescriptor<R>, R> CacheOperationListenerBuilder<D, R> register(Class<D> descriptorType);
}
