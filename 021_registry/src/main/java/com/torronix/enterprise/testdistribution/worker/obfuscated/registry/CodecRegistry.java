/*
 * Keeps one shared Codecs<Message> that is built once, when the class is initialised, by extending
 * the codecs from DefaultCodecs.get() with sixteen message TYPE constants and the Envelope class.
 * Every caller then gets that same instance.
 */
package com.torronix.enterprise.testdistribution.worker.obfuscated.registry;

import com.torronix.enterprise.testdistribution.worker.obfuscated.codec.Codecs;
import com.torronix.enterprise.testdistribution.worker.obfuscated.defaults.DefaultCodecs;
import com.torronix.enterprise.testdistribution.worker.obfuscated.messages.ExecutionAborted;
import com.torronix.enterprise.testdistribution.worker.obfuscated.messages.ExecutionFailed;
import com.torronix.enterprise.testdistribution.worker.obfuscated.messages.ExecutionFinished;
import com.torronix.enterprise.testdistribution.worker.obfuscated.messages.ExecutionOutput;
import com.torronix.enterprise.testdistribution.worker.obfuscated.messages.ExecutionSkipped;
import com.torronix.enterprise.testdistribution.worker.obfuscated.messages.ExecutionStarted;
import com.torronix.enterprise.testdistribution.worker.obfuscated.messages.Heartbeat;
import com.torronix.enterprise.testdistribution.worker.obfuscated.messages.InputFileRequest;
import com.torronix.enterprise.testdistribution.worker.obfuscated.messages.InputFileResponse;
import com.torronix.enterprise.testdistribution.worker.obfuscated.messages.Shutdown;
import com.torronix.enterprise.testdistribution.worker.obfuscated.messages.TestsCancelled;
import com.torronix.enterprise.testdistribution.worker.obfuscated.messages.TestsRequest;
import com.torronix.enterprise.testdistribution.worker.obfuscated.messages.TestsResponse;
import com.torronix.enterprise.testdistribution.worker.obfuscated.messages.WorkerConnected;
import com.torronix.enterprise.testdistribution.worker.obfuscated.messages.WorkerReady;
import com.torronix.enterprise.testdistribution.worker.obfuscated.messages.WorkerStopping;
import com.torronix.enterprise.testdistribution.worker.obfuscated.protocol.Envelope;
import com.torronix.enterprise.testdistribution.worker.obfuscated.protocol.Message;

// Codec registry built on the defaults, with every message type registered.
public class CodecRegistry {
    /**
     * Two registerGroup calls and five register calls supply the message types, and registerClass
     * adds Envelope by its class rather than a TYPE constant. Because this runs in the static
     * initialiser, any exception thrown while building ends up as an ExceptionInInitializerError
     * on first use of the class.
     */
    private static final Codecs<Message> registry = Codecs.builder(DefaultCodecs.get())
            .registerGroup(ExecutionStarted.TYPE, ExecutionFinished.TYPE, ExecutionFailed.TYPE, ExecutionSkipped.TYPE, ExecutionAborted.TYPE, ExecutionOutput.TYPE)
            .registerGroup(InputFileRequest.TYPE, InputFileResponse.TYPE)
            .register(Heartbeat.TYPE)
            .register(WorkerConnected.TYPE, WorkerReady.TYPE, WorkerStopping.TYPE)
            .registerClass(Envelope.class)
            .register(TestsRequest.TYPE, TestsResponse.TYPE, TestsCancelled.TYPE)
            .register(Shutdown.TYPE)
            .build();

    /**
     * Builds nothing and returns the same static final instance on every call. The JVM's class
     * initialisation rules ensure each thread sees the fully built registry.
     */
    public static Codecs<Message> getRegistry() {
        return registry;
    }
}
