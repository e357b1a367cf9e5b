/*
 * When the Maven execution request arrives, builds the file reference factory from it, attaches
 * that factory to the context so that later lookups such as ExceptionDataBuilder.forContext can
 * require it, and records the root paths as an event.
 */
package com.torronix.maven.scan.extension.fileref;

import com.torronix.maven.scan.extension.build.BuildStartInfo;
import com.torronix.maven.scan.extension.internal.listener.system.EventListenerRegistry;
import com.torronix.scan.eventmodel.MvnFileRefRoots_1_0;
import com.torronix.scan.plugin.internal.events.EventSink;

import java.util.TreeMap;

import org.apache.maven.execution.MavenExecutionRequest;

public final class FileRefRootsReporter {

    public static void register(EventSink eventSink, EventListenerRegistry registry) {
        registry.register(MavenExecutionRequest.class, (mer, ts, ctx) -> {
            FileRefFactory fileRefFactory = FileRefFactory.fromRequest(mer);
            ctx.attach(fileRefFactory);

            // The event is stamped with the build start time, so BuildStartInfo must already be
            // attached; the TreeMap orders the roots by root type.
            eventSink.record(
                ctx.require(BuildStartInfo.class).timestamp,
                new MvnFileRefRoots_1_0(new TreeMap<>(fileRefFactory.rootPaths()))
            );
        });
    }

}
