/*
 * Connects to the IDE plugin on the checked-in port and returns an event listener. The socket
 * handshake is judged by HandshakeChecker. If the plugin accepts, the listener forwards only the
 * events whose data matches a type the plugin asked for. Otherwise the connection is closed and a
 * no-op listener is returned.
 */
package com.torronix.maven.scan.extension.internal.ide;

import com.torronix.idea.comm.handshake.BuildInfo;
import com.torronix.idea.comm.socket.DevelocityIdeaPluginSocketConnection;
import com.torronix.idea.comm.socket.SocketConnectionManager;
import com.torronix.idea.events.CustomDataClassHolder;
import com.torronix.idea.events.EventListener;
import com.torronix.idea.events.SerializedEvent;
import com.torronix.scan.agent.serialization.scan.events.DataClassHolder;
import com.torronix.scan.agent.serialization.scan.events.Event;
import com.torronix.scan.plugin.internal.logging.LoggingController;

import java.util.Set;
import java.util.stream.Collectors;

public final class IdeaPluginConnector {

    public static EventListener connect(
        CheckInResult checkInResult, BuildInfo buildInfo, LoggingController loggingController
    ) {
        // The check-in result must carry a port, as one from forPort does; a result without a port
        // throws.
        if (checkInResult.communicationPort != null) {
            return connectSocket(buildInfo, checkInResult.communicationPort, loggingController);
        } else {
            throw new IllegalStateException("No port provided");
        }
    }

    private static EventListener connectSocket(
        BuildInfo buildInfo,
        int portNumber,
        LoggingController loggingController
    ) {
        SocketConnectionManager communicationManager =
            new SocketConnectionManager(buildInfo, new HandshakeChecker(buildInfo, loggingController), loggingController);
        DevelocityIdeaPluginSocketConnection connection = communicationManager.connect(portNumber);

        // A missing response, or one whose status is not accepted, falls through to orElseGet,
        // which closes the manager before returning NO_OP so the socket does not stay open.
        return connection.handshake.getResponse().filter(response -> response.status.isAccepted()).<EventListener>map(response -> {
            // The requested names are turned into type holders once per connection instead of on
            // every event.
            Set<DataClassHolder> eventTypes = response.eventTypes.stream().map(IdeEventTypes.eventTypesBySimpleName::get).collect(Collectors.toSet());
            Set<CustomDataClassHolder> customEventTypes = response.customEventTypes.stream().map(IdeEventTypes.customEventTypesBySimpleName::get).collect(Collectors.toSet());
            return new EventListener() {
                @Override
                public void accept(Event<?> event) {
                    // isAssignableFrom also lets through subclasses of a requested data class;
                    // events of any other type are dropped without notice.
                    if (eventTypes.stream().anyMatch(i -> i.getEventDataClass().isAssignableFrom(event.data.getClass()))) {
                        connection.send(SerializedEvent.of(event));
                    }
                }

                @Override
                public void onCustomEvent(EventListener.CustomEvent event) {
                    if (customEventTypes.stream().anyMatch(i -> i.getDataClass().isAssignableFrom(event.data.getClass()))) {
                        connection.send(SerializedEvent.of(event.metadata, event.data));
                    }
                }

                @Override
                public void close() {
                    communicationManager.close();
                }
            };
        }).orElseGet(() -> {
            communicationManager.close();
            return EventListener.NO_OP;
        });
    }

    private IdeaPluginConnector() {}
}
