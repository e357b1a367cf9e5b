/*
 * Obtains a new access key for the configured server and stores it in the keys file. provision
 * first checks the server configuration, then has KeyProvisioner run the exchange, handing it
 * openBrowser as the callback that receives the URI the user must visit. A result with a key is
 * written by saveKey. An empty result or any request failure ends in a RuntimeException with a
 * user-facing message, so a normal return means the key was saved and the success lines were
 * printed.
 */
package com.torronix.scan.plugin.internal.accesskey.provision;

import com.torronix.scan.version.BuildAgentToolVersion;
import com.torronix.scan.version.BuildToolType;
import com.torronix.scan.keyprovision.AccessKeyResult;
import com.torronix.scan.keyprovision.KeyProvisioner;
import com.torronix.scan.client.ServerAddress;
import com.torronix.scan.client.exchange.RequestContext;
import com.torronix.scan.client.exchange.RequestFailure;
import com.torronix.scan.client.exchange.UnexpectedResponse;
import com.torronix.scan.plugin.internal.FeedbackReporter;
import com.torronix.scan.plugin.internal.IoUtils;
import com.torronix.scan.plugin.internal.accesskey.OrderedProperties;
import com.torronix.scan.plugin.internal.env.system.PublicHostnameHolder;
import com.torronix.scan.plugin.internal.env.system.SystemInfo;
import com.torronix.scan.plugin.internal.service.MutableServer;
import com.torronix.scan.plugin.internal.service.ServerConfig;

import java.awt.Desktop;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLProtocolException;

public final class AccessKeyProvisioner {

    /**
     * This is the delay openDesktop waits before launching the browser: six seconds.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(6L);

    private final FeedbackReporter feedbackReporter;
    private final MutableServer mutableServer;
    private final BuildAgentToolVersion buildAgentToolVersion;
    private final File keysFile;
    private final SystemInfo systemInfo;
    private final PublicHostnameHolder publicHostnameHolder;

    public AccessKeyProvisioner(
        FeedbackReporter feedbackReporter,
        MutableServer mutableServer,
        BuildAgentToolVersion buildAgentToolVersion,
        File keysFile,
        SystemInfo systemInfo,
        PublicHostnameHolder publicHostnameHolder
    ) {
        this.feedbackReporter = feedbackReporter;
        this.mutableServer = mutableServer;
        this.buildAgentToolVersion = buildAgentToolVersion;
        this.keysFile = keysFile;
        this.systemInfo = systemInfo;
        this.publicHostnameHolder = publicHostnameHolder;
    }

    public void provision() {
        ServerConfig buildScanServer = mutableServer.createConfig();
        // A server location must have been set by the user; otherwise provisioning stops with a
        // message pointing at setup help chosen by build tool type. Any configuration warnings are
        // also fatal and are joined into one message.
        if (!buildScanServer.hasUserValue()) {
            String configHelp = buildAgentToolVersion.toolType == BuildToolType.GRADLE
                ? "https://docs.example/help/plugin-enterprise-config"
                : "https://docs.example/help/maven-extension-enterprise-config";
            throw new RuntimeException("Gradle Enterprise server location was not configured (see " + configHelp + ")");
        }
        List<String> validationErrorMessage = buildScanServer.getWarnings();
        if (!validationErrorMessage.isEmpty()) {
            throw new RuntimeException(IoUtils.join(validationErrorMessage));
        }

        ServerAddress serverAddress = buildScanServer.getServer();
        AccessKeyResult result = new KeyProvisioner().provision(
            serverAddress,
            buildScanServer.getProxy(),
            buildScanServer.isTrusted(),
            buildAgentToolVersion,
            computeHostname(systemInfo, publicHostnameHolder, feedbackReporter),
            this::openBrowser
        );

        RequestFailure requestFailure = result.getRequestFailure();
        // A null request failure means the exchange completed, though the result may still hold no
        // key.
        if (requestFailure == null) {
            handleProvisionResult(serverAddress, result);
        } else {
            handleRequestFailure(requestFailure);
        }
    }

    private void handleRequestFailure(RequestFailure requestFailure) {
        // A set cause is rethrown, wrapped. Network errors and unexpected responses go to report
        // methods that build a message and always throw, so the final IllegalStateException is
        // reached only when none of the three fields is set.
        if (requestFailure.cause != null) {
            throw new RuntimeException(requestFailure.cause);
        }
        if (requestFailure.networkError != null) {
            reportNetworkError(requestFailure.context, requestFailure.networkError.exception);
        }
        if (requestFailure.unexpectedResponse != null) {
            reportUnexpectedResponse(requestFailure.context, requestFailure.unexpectedResponse);
        }
        throw new IllegalStateException("unhandled request failure: " + requestFailure);
    }

    private void handleProvisionResult(ServerAddress serverAddress, AccessKeyResult result) {
        String serverMessage = result.getMessage();
        // An empty result has no key. It throws with the server's message when one was sent, and a
        // fixed text otherwise.
        if (result.isEmpty()) {
            throw new RuntimeException(serverMessage == null ? "Provisioning was cancelled or timed out." : serverMessage);
        }

        // The key is saved before any success line is printed, so those lines appear only once the
        // file has been written.
        saveKey(serverAddress.host, result.getKey());

        feedbackReporter.lifecycle("Access key successfully provisioned.");
        if (serverMessage != null) {
            feedbackReporter.lifecycle("");
            feedbackReporter.lifecycle(serverMessage);
        }
    }

    /**
     * Uses the public hostname when PublicHostnameHolder resolves one, sending its warnings to the
     * reporter. Otherwise it uses the system username, and failing that a fixed text. Every '/'
     * then becomes '_', so "host/a" becomes "host_a".
     */
    public static String computeHostname(SystemInfo systemInfo, PublicHostnameHolder publicHostnameHolder, FeedbackReporter feedbackReporter) {
        String rawValue = resolveHostname(systemInfo, publicHostnameHolder, feedbackReporter);
        return rawValue.replace('/', '_');
    }

    private static String resolveHostname(SystemInfo systemInfo, PublicHostnameHolder publicHostnameHolder, FeedbackReporter feedbackReporter) {
        String publicHostname = publicHostnameHolder.resolve(feedbackReporter::warn);
        if (publicHostname == null) {
            String username = systemInfo.getUsername();
            if (username == null) {
                return "My description";
            } else {
                return username;
            }
        } else {
            return publicHostname;
        }
    }


    /**
     * Rewrites the keys file with this host's entry first. It loads the existing entries, drops
     * this host's old entry, puts the new key into a fresh ordered map, and then appends the rest
     * in file order. Example: a file holding b=1 then a=2, after provisioning a with key 9, ends
     * as a=9 then b=1. Comments in the old file are lost and no date line is written. Any failure,
     * including one in ensureKeysFile, becomes a single RuntimeException naming the file.
     */
    private void saveKey(String hostname, String provisionedKey) {
        try {
            ensureKeysFile();

            OrderedProperties inputProperties = new OrderedProperties();
            try (FileInputStream input = new FileInputStream(keysFile)) {
                inputProperties.load(input);
            }
            // The old entry must be removed before copying, or the copy loop would overwrite the
            // new key with the old one.
            inputProperties.remove(hostname);

            OrderedProperties outputProperties = new OrderedProperties.Builder()
                .withSuppressDate(true)
                .build();

            outputProperties.put(hostname, provisionedKey);
            inputProperties.entrySet().forEach(entry -> outputProperties.put(entry.getKey(), entry.getValue()));

            try (FileOutputStream output = new FileOutputStream(keysFile)) {
                outputProperties.store(output, null);
            }
        } catch (Exception ex) {
            throw new RuntimeException("Failed to update keys file " + keysFile, ex);
        }
    }


    private void ensureKeysFile() throws IOException {
        Path keysFilePath = keysFile.toPath();
        // Parent directories are created first so that createFile can succeed. An already-existing
        // file is ignored, since the file may appear between the check and the create.
        Files.createDirectories(keysFilePath.getParent());
        if (!Files.exists(keysFilePath)) {
            try {
                Files.createFile(keysFilePath);
            } catch (FileAlreadyExistsException ignore) {
                // don't care
            }
        }
    }

    @SuppressWarnings("RedundantThrows")
    private interface BrowserOpener {
        // opener that does nothing
        BrowserOpener NO_OP = uri -> {
        };

        void open(URI uri) throws IOException;
    }

    /**
     * When an opener is found, the user is told the browser will open, and a failure to open falls
     * back to printing the URL. With no opener, only the URL and the login note are printed.
     */
    private void openBrowser(URI uri) {
        Optional<BrowserOpener> browserOpener = findBrowserOpener();
        if (browserOpener.isPresent()) {
            printAndOpen(uri, browserOpener.get());
        } else {
            printManualInstructions(uri);
        }
    }

    /**
     * Three boolean system properties are checked in this order, and the first one that is set
     * decides. One gives an opener that does nothing, though the messages still say the browser
     * will open. One forces the manual instructions. One gives an opener that always throws, which
     * drives the fallback on failure. Otherwise the desktop browser is used when the platform
     * supports browsing.
     */
    private static Optional<BrowserOpener> findBrowserOpener() {
        if (Boolean.getBoolean("com.torronix.enterprise.agent.auth.provision.disable-confirm-link-open")) {
            return Optional.of(BrowserOpener.NO_OP);
        }
        if (Boolean.getBoolean("com.torronix.enterprise.agent.auth.provision.force-manual-confirm-link-fallback")) {
            return Optional.empty();
        }
        if (Boolean.getBoolean("com.torronix.enterprise.agent.auth.provision.force-confirm-linkbrowser-open-failure")) {
            return Optional.of(uri -> {
                throw new IOException("fake error");
            });
        }
        return findDesktop().flatMap(desktop -> {
            if (desktop.isSupported(Desktop.Action.BROWSE)) {
                return Optional.of(uri -> openDesktop(desktop, uri));
            } else {
                return Optional.empty();
            }
        });
    }

    private static Optional<Desktop> findDesktop() {
        if (!Desktop.isDesktopSupported()) {
            return Optional.empty();
        }
        try {
            return Optional.of(Desktop.getDesktop());
        } catch (Exception ignore) {
            // getDesktop() throws an exception if the current platform doesn't support Desktop
            return Optional.empty();
        }
    }

    private static void openDesktop(Desktop desktop, URI uri) throws IOException {
        // An interrupt during the wait restores the thread's interrupt flag and throws.
        // printAndOpen catches any exception, so this ends in the printed-URL fallback rather than
        // failing provisioning.
        try {
            Thread.sleep(TIMEOUT.toMillis());
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw new RuntimeException(ex);
        }
        desktop.browse(uri);
    }

    private void printAndOpen(URI uri, BrowserOpener browserOpener) {
        feedbackReporter.lifecycle("");
        feedbackReporter.lifecycle("Your browser will soon open at " + uri);
        feedbackReporter.lifecycle("Please use this page to complete provisioning of an access key.");
        feedbackReporter.lifecycle("You may be asked to log in first.");
        feedbackReporter.lifecycle("");
        // Any exception from the opener, not only IOException, is turned into a warning plus the
        // printed URL.
        try {
            browserOpener.open(uri);

        } catch (Exception ex) {
            feedbackReporter.warn("Opening your browser failed.");
            feedbackReporter.lifecycle("");
            printUrl(uri);
            feedbackReporter.lifecycle("");
        }
    }

    private void printManualInstructions(URI uri) {
        feedbackReporter.lifecycle("");
        printUrl(uri);
        feedbackReporter.lifecycle("");
        feedbackReporter.lifecycle("You may be asked to log in first.");
        feedbackReporter.lifecycle("");
    }

    private void printUrl(URI uri) {
        feedbackReporter.info("Please open the following in your browser to complete provisioning:");
        // toASCIIString percent-encodes any non-ASCII characters, so the printed link is plain
        // ASCII.
        feedbackReporter.info(uri.toASCIIString());
    }

    private void reportNetworkError(RequestContext resultContext, Exception networkErrorException) {
        List<String> lines = new ArrayList<>();
        // An SSLProtocolException whose message is exactly "Read timed out" skips the certificate
        // hint and gets only the generic text. An unknown host adds the host taken from the
        // request URL.
        lines.add("Gradle Enterprise access key provisioning failed due to a networking problem.");

        // Special handling for SSLException
        if (networkErrorException instanceof SSLException && !isReadTimeout(networkErrorException)) {
            String sslHelp = buildAgentToolVersion.toolType == BuildToolType.GRADLE
                ? "https://docs.example/help/plugin-ssl"
                : "https://docs.example/help/maven-extension-ssl";

            lines.add("");
            lines.add("A valid SSL connection could not be established.");
            lines.add("This is likely due to the server presenting an invalid or untrusted certificate.");
            lines.add("Please consult the following URL for more information: " + sslHelp);
        } else if (networkErrorException instanceof UnknownHostException) {
            lines.add("");
            lines.add("The hostname '" + resultContext.requestUrl.getHost() + "' could not be resolved.");
            lines.add("Please check that you have specified the correct server address.");
            lines.add("You may also receive this error if you are offline from the network.");
        }
        lines.add("");
        lines.add("If you require assistance with this problem, please report it to your Gradle Enterprise administrator and include the following:");
        lines.add("");
        // appendDiagnostics always throws, so this method never returns normally.
        appendDiagnostics(lines, resultContext, null, "Exception: " + networkErrorException.toString());
    }

    private static boolean isReadTimeout(Exception exception) {
        return exception instanceof SSLProtocolException && "Read timed out".equals(exception.getMessage());
    }

    private void reportUnexpectedResponse(RequestContext resultContext, UnexpectedResponse unexpectedResponse) {
        List<String> lines = new ArrayList<>();
        lines.add("Gradle Enterprise access key provisioning failed due to a networking problem.");
        lines.add("");
        lines.add("The response from " + resultContext.requestUrl + " was not from Gradle Enterprise.");
        lines.add("The specified server address may be incorrect, or your network environment may be interfering.");
        lines.add("");
        lines.add("If you require assistance with this problem, please report it to your Gradle Enterprise administrator and include the following:");
        lines.add("");
        appendDiagnostics(lines, resultContext, unexpectedResponse);
    }

    /**
     * Appends a block framed by dashed lines: tool and agent versions, the request URL and ID when
     * a context is given, response details when given, then any extra lines. It then throws one
     * RuntimeException with all lines joined and never returns. Called with no extra arguments,
     * extra is an empty array, so the null check only matters for an explicit null.
     */
    private void appendDiagnostics(List<String> lines, RequestContext resultContext, UnexpectedResponse unexpectedResponse, String... extra) {
        lines.add("----------");
        lines.add(buildAgentToolVersion.toolType.getDisplayName() + " version: " + buildAgentToolVersion.toolVersion.getVersionString());
        lines.add("Agent version: " + buildAgentToolVersion.agentVersion.getVersionString());
        if (resultContext != null) {
            lines.add("Request URL: " + resultContext.requestUrl);
            lines.add("Request ID: " + resultContext.requestId);
        }
        if (unexpectedResponse != null) {
            lines.add("Response status code: " + unexpectedResponse.getStatusCode());
            // Content type and server type may be null, and each line is left out when its value
            // is null.
            if (unexpectedResponse.getContentType() != null) {
                lines.add("Response content type: " + unexpectedResponse.getContentType());
            }
            if (unexpectedResponse.getServerType() != null) {
                lines.add("Response server type: " + unexpectedResponse.getServerType());
            }
        }
        if (extra != null) {
            lines.addAll(Arrays.asList(extra));
        }
        lines.add("----------");
        throw new RuntimeException(IoUtils.join(lines));
    }

}
