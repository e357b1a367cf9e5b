/*
 * Runs a one-time licence check for the configured server and attaches its outcome to the
 * execution event's context. attachConnectivityCheck registers a listener on ExecutionEvent that
 * shares an AtomicBoolean across all its invocations, so check runs at most once per registration
 * and only while a server configuration is present. check asks the connectivity service for a
 * token and turns either the token's role or the service's error message into a
 * ConnectivityResult.
 */
package com.torronix.maven.scan.extension.connectivity;

import com.torronix.maven.common.entitlement.ConnectivityService;
import com.torronix.maven.common.entitlement.EntitlementRole;
import com.torronix.maven.common.entitlement.EntitlementToken;
import com.torronix.maven.common.entitlement.Result;
import com.torronix.maven.common.configuration.model.GradleEnterpriseServerConfiguration;
import com.torronix.maven.scan.extension.internal.listener.system.EventListenerRegistry;
import com.torronix.maven.scan.extension.internal.configuration.AggregateBuildScanConfiguration;

import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.maven.execution.ExecutionEvent;

public final class ConnectivityCheck {

    public static void attachConnectivityCheck(EventListenerRegistry registry, ConnectivityService connectivityService, AggregateBuildScanConfiguration configuration) {
        // Shared by every call of the listener below; compareAndSet lets exactly one caller flip
        // it from false to true, so the check runs once even if events arrive on several threads.
        final AtomicBoolean gradleEnterpriseConnectivityAlreadyChecked = new AtomicBoolean();
        registry.register(ExecutionEvent.class, (event, timestamp, context) -> {
            // The configuration is read on each event rather than at registration, so a
            // configuration that becomes available later is still checked on a later event.
            GradleEnterpriseServerConfiguration gradleEnterpriseServerConfiguration = configuration.getServerConfiguration();
            boolean gradleEnterpriseConfigured = gradleEnterpriseServerConfiguration != null;
            // The null test comes first, so the flag stays false while no server is configured and
            // the check is not used up on an event with nothing to check.
            if (gradleEnterpriseConfigured && gradleEnterpriseConnectivityAlreadyChecked.compareAndSet(false, true)) {
                context.attach(check(connectivityService, gradleEnterpriseServerConfiguration));
            }
        });
    }

    /**
     * The licence check for one server: granted only when its token carries the role for Maven
     * build scans.
     */
    public static ConnectivityResult check(ConnectivityService connectivityService, GradleEnterpriseServerConfiguration gradleEnterpriseServerConfiguration) {
        // With no URL there is no server to ask, so the check passes without calling the
        // connectivity service.
        if (gradleEnterpriseServerConfiguration.getUrl() == null) {
            return ConnectivityResult.granted();
        } else {
            Result<EntitlementToken> result = connectivityService.getToken(gradleEnterpriseServerConfiguration);
            if (result.hasValue()) {
                boolean isEntitledForScans = result.getValue().hasRole(EntitlementRole.MAVEN_BUILD_SCANS);
                    if (isEntitledForScans) {
                        return ConnectivityResult.granted();
                    } else{
                        return ConnectivityResult.denied("The Gradle Enterprise installation did not allow publication of Maven build scans.");
                    }
            } else {
                // A failed token lookup is denied with the service's own error message as the
                // reason.
                return ConnectivityResult.denied(result.getErrorMessage());
            }
        }
    }

    /**
     * Immutable outcome: entitled true with a null errorMessage, or entitled false with a reason;
     * the shown code creates instances only through granted and denied.
     */
    public static class ConnectivityResult {

        public final boolean entitled;
        public final String errorMessage;

        private ConnectivityResult(boolean entitled, String errorMessage) {
            this.entitled = entitled;
            this.errorMessage = errorMessage;
        }

        private static ConnectivityResult granted() {
            return new ConnectivityResult(true, null);
        }

        private static ConnectivityResult denied(String errorMessage) {
            return new ConnectivityResult(false, errorMessage);
        }
    }
}
