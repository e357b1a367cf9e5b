/*
 * Implements the user-facing build scan API on top of one shared mutable build-scan configuration:
 * it records tags, values and links, stores user callbacks, and changes settings. Two volatile
 * flags guard the calls. After buildFinished(), most calls pass through ifNotBuildFinished, which
 * logs a warning and drops the call. Server, background-upload and capture setters pass through
 * ifNotLocked, which throws once lock() has run. Three nested views write to sections of the same
 * configuration, and the legacy publish* methods also record a deprecation entry that names the
 * replacement call.
 */
package com.torronix.develocity.agent.maven.scan.extension.internal.api;

import com.torronix.develocity.DevelocityException;
import com.torronix.develocity.agent.deprecation.DeprecationCollector;
import com.torronix.develocity.agent.deprecation.DeprecationSource;
import com.torronix.develocity.agent.maven.api.scan.BuildResult;
import com.torronix.develocity.agent.maven.api.scan.BuildScanApi;
import com.torronix.develocity.agent.maven.api.scan.BuildScanCaptureSettings;
import com.torronix.develocity.agent.maven.api.scan.BuildScanDataObfuscation;
import com.torronix.develocity.agent.maven.api.scan.BuildScanPublishing;
import com.torronix.develocity.agent.maven.api.scan.PublishedBuildScan;
import com.torronix.develocity.agent.maven.scan.extension.internal.callback.UserCallbacks;
import com.torronix.maven.common.configuration.Configuration;
import com.torronix.maven.common.configuration.MutableConfiguration;
import com.torronix.maven.common.configuration.model.PublishMode;
import com.torronix.maven.extension.internal.dep.com.google.common.collect.ImmutableList;
import com.torronix.scan.plugin.internal.api.background.BackgroundExecController;
import com.torronix.scan.plugin.internal.api.obfuscation.Obfuscators;
import com.torronix.scan.plugin.internal.capture.userdata.UserDataCapturer;
import com.torronix.scan.plugin.internal.capture.userdata.UserDataFactory;
import com.torronix.scan.plugin.internal.concurrent.Worker;
import com.torronix.scan.plugin.internal.event.time.EventClock;
import com.torronix.scan.plugin.internal.logging.FeedbackReporter;
import com.torronix.scan.plugin.internal.logging.LoggingController;

import java.net.InetAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

@SuppressWarnings("deprecation")
public class DefaultBuildScanApi implements BuildScanApiInternal {

    /**
     * Logged together with the throwable whenever an action submitted through background() fails.
     */
    private static final String BACKGROUND_ERROR_MESSAGE = "Build scan background action failed";

    private final BackgroundExecController backgroundExecController;
    private final UserDataCapturer userDataCapturer;
    private final EventClock eventClock;
    /**
     * Failures of background actions are not logged on the failing thread; the logging call is
     * handed to the worker instead.
     */
    private final Consumer<Throwable> onBackgroundError;
    private final UserCallbacks userCallbacks;
    private final MutableConfiguration.BuildScan configuration;
    private final BuildScanDataObfuscation buildScanDataObfuscation;
    private final BuildScanCaptureSettings buildScanCaptureSettings;
    private final DefaultBuildScanPublishing buildScanPublishing;
    /**
     * A concurrent set, so that executeOnce can check and record an identifier in one atomic add,
     * even from background actions running on other threads.
     */
    private final Set<String> executedOnceIdentifiers = ConcurrentHashMap.newKeySet();
    private final FeedbackReporter feedbackReporter;
    private final DeprecationCollector deprecationCollector;
    /**
     * Set by lock(). Once set, setServer, setUploadInBackground and the capture setters throw.
     * Volatile, so other threads see the change.
     */
    private volatile boolean locked;
    /**
     * Set by buildFinished(). Once set, calls guarded by ifNotBuildFinished only log a warning.
     * Volatile, because background actions read it from other threads.
     */
    private volatile boolean buildFinished;

    public DefaultBuildScanApi(BackgroundExecController backgroundExecController,
                               UserDataCapturer userDataCapturer,
                               LoggingController loggingController,
                               EventClock eventClock,
                               Worker worker,
                               UserCallbacks userCallbacks,
                               MutableConfiguration.BuildScan configuration,
                               FeedbackReporter feedbackReporter,
                               DeprecationCollector deprecationCollector) {
        this.backgroundExecController = backgroundExecController;
        this.userDataCapturer = userDataCapturer;
        this.eventClock = eventClock;
        this.onBackgroundError = throwable -> worker.execute(() -> loggingController.error(BACKGROUND_ERROR_MESSAGE, throwable));
        this.userCallbacks = userCallbacks;
        this.configuration = configuration;
        this.feedbackReporter = feedbackReporter;
        // The three views are built once over sub-sections of the same configuration. Getters
        // therefore return the same instance every time, and writes through a view land in the
        // shared configuration.
        this.buildScanDataObfuscation = new DefaultBuildScanDataObfuscation(feedbackReporter, configuration.getObfuscation());
        this.buildScanCaptureSettings = new DefaultBuildScanCaptureSettings(configuration.getCapture());
        this.buildScanPublishing = new DefaultBuildScanPublishing(configuration.getPublishing());
        this.deprecationCollector = deprecationCollector;
    }

    @Override
    public void tag(String tag) {
        // Each tag, value and link is stamped with the event clock's time at the moment of the
        // call.
        ifNotBuildFinished("BuildScanApi#tag()", () -> userDataCapturer.capture(eventClock.currentTime(), UserDataFactory.tag(tag)));
    }

    @Override
    public void value(String name, String value) {
        ifNotBuildFinished("BuildScanApi#value()", () -> userDataCapturer.capture(eventClock.currentTime(), UserDataFactory.value(name, value)));
    }

    @Override
    public void link(String name, String url) {
        ifNotBuildFinished("BuildScanApi#link()", () -> userDataCapturer.capture(eventClock.currentTime(), UserDataFactory.link(name, url)));
    }

    @Override
    public void background(Consumer<? super BuildScanApi> action) {
        ifNotBuildFinished("BuildScanApi#background()", () -> {
            // The action receives this same API object, so it can add tags or values from the
            // background thread. Exceptions it throws go to onBackgroundError and do not reach the
            // caller.
            boolean addedToQueue = backgroundExecController.submit(() -> action.accept(this), onBackgroundError);
            // If the controller does not accept the action, the call throws instead of giving the
            // usual warning. This covers the case where the flag check passed but the controller
            // no longer takes work.
            if (!addedToQueue) {
                throw new DevelocityException("Could not use BuildScanApi#background() after the build has finished.");
            }
        });
    }

    @Override
    public void buildFinished(Consumer<? super BuildResult> action) {
        ifNotBuildFinished("BuildScanApi#buildFinished()", () -> {
            // Callbacks are only stored here. Nothing in this class runs them.
            userCallbacks.buildFinishedCallbacks.add(action);
        });
    }

    @Override
    public void buildScanPublished(Consumer<? super PublishedBuildScan> action) {
        ifNotBuildFinished("BuildScanApi#buildScanPublished()", () -> {
            userCallbacks.buildScanPublishedCallbacks.add(action);
        });
    }

    @Override
    public void setTermsOfUseUrl(String termsOfUseUrl) {
        ifNotBuildFinished("BuildScanApi#setTermsOfUseUrl()", () -> {
            // URI.create throws IllegalArgumentException on a malformed string and
            // NullPointerException on null, so bad input fails at the call and is not stored.
            configuration.getTermsOfUse().setUrl(URI.create(termsOfUseUrl));
        });
    }

    @Override
    public String getTermsOfUseUrl() {
        // An unset URL gives null, not the string "null".
        return nullSafeToString(configuration.getTermsOfUse().getUrl().value);
    }

    @Override
    public void setTermsOfUseAgree(String agree) {
        ifNotBuildFinished("BuildScanApi#setTermsOfUseAgree()", () -> {
            configuration.getTermsOfUse().setAccept(agree);
        });
    }

    @Override
    public String getTermsOfUseAgree() {
        return configuration.getTermsOfUse().getAccept().value;
    }

    @Override
    public void setServer(URI url) {
        // Unlike setAllowUntrustedServer, which is accepted until the build finishes, the server
        // URL can only change before lock().
        ifNotLocked("BuildScanApi#setServer()", () -> {
            configuration.getServer().setUrl(url);
        });
    }

    @Override
    public String getServer() {
        return nullSafeToString(configuration.getServer().getUrl());
    }

    @Override
    public void setAllowUntrustedServer(boolean allow) {
        ifNotBuildFinished("BuildScanApi#setAllowUntrustedServer()", () -> {
            configuration.getServer().setAllowUntrusted(allow);
        });
    }

    @Override
    public boolean getAllowUntrustedServer() {
        return configuration.getServer().isAllowUntrusted();
    }

    @SuppressWarnings("deprecation")
    public void publishAlways() {
        // The deprecation entry is added before the lifecycle check, so a call that is ignored
        // after the build finishes still records one.
        addDeprecationWarning("publishAlways()", "publishing(p -> p.setOnlyIf(__ -> true))");
        ifNotBuildFinished("BuildScanApi#publishAlways()", () -> setPublishMode(PublishMode.ALWAYS));
    }

    /**
     * A false condition sets ON_DEMAND and does not leave the mode unchanged. For example,
     * publishOnFailure() followed by publishAlwaysIf(false) ends as ON_DEMAND.
     */
    public void publishAlwaysIf(boolean condition) {
        addDeprecationWarning("publishAlwaysIf()", "publishing(p -> p.setOnlyIf(__ -> condition))");
        ifNotBuildFinished("BuildScanApi#publishAlwaysIf()", () -> {
            if (condition) {
                setPublishMode(PublishMode.ALWAYS);
            } else {
                setPublishMode(PublishMode.ON_DEMAND);
            }
        });
    }

    @SuppressWarnings("deprecation")
    public void publishOnFailure() {
        addDeprecationWarning("publishOnFailure()", "publishing(p -> p.setOnlyIf(pc -> !pc.getBuildResult().getFailures().isEmpty()))");
        ifNotBuildFinished("BuildScanApi#publishOnFailure()", () -> setPublishMode(PublishMode.ON_FAILURE));
    }

    /**
     * As with publishAlwaysIf, false overwrites any earlier mode with ON_DEMAND. True selects
     * ON_FAILURE.
     */
    public void publishOnFailureIf(boolean condition) {
        addDeprecationWarning("publishOnFailureIf()", "publishing(p -> p.setOnlyIf(pc -> !pc.getBuildResult().getFailures().isEmpty() && condition))");
        ifNotBuildFinished("BuildScanApi#publishOnFailureIf()", () -> {
            if (condition) {
                setPublishMode(PublishMode.ON_FAILURE);
            } else {
                setPublishMode(PublishMode.ON_DEMAND);
            }
        });
    }

    @SuppressWarnings("deprecation")
    public void publishOnDemand() {
        addDeprecationWarning("publishOnDemand()", "publishing(p -> p.setOnlyIf(__ -> false))");
        ifNotBuildFinished("BuildScanApi#publishOnDemand()", () -> setPublishMode(PublishMode.ON_DEMAND));
    }

    @Override
    public void setUploadInBackground(boolean backgroundUpload) {
        ifNotLocked("BuildScanApi#setUploadInBackground()", () -> configuration.setBackgroundBuildScanUpload(backgroundUpload));
    }

    @Override
    public boolean isUploadInBackground() {
        return configuration.isBackgroundBuildScanUpload();
    }

    /**
     * This can only switch the flag on; this class offers no way to switch it back off.
     */
    public void publishIfAuthenticated() {
        addDeprecationWarning("publishIfAuthenticated()", "publishing(p -> p.setOnlyIf(pc -> pc.isAuthenticated()))");
        ifNotBuildFinished("BuildScanApi#publishIfAuthenticated()", () -> {
            configuration.setPublishIfAuthenticated(true);
        });
    }

    public boolean isPublishIfAuthenticated() {
        return configuration.isPublishIfAuthenticated();
    }

    /**
     * Unlike the publish* methods, this records no deprecation entry.
     */
    public void warnIfMissingAuthenticationRequired() {
        ifNotBuildFinished("BuildScanApi#warnIfMissingAuthenticationRequired()", () -> configuration.setWarnIfMissingAuthenticationRequired(true));
    }

    public boolean isWarnIfMissingAuthenticationRequired() {
        return configuration.isWarnIfMissingAuthenticationRequired();
    }

    @Override
    public void executeOnce(String identifier, Consumer<? super BuildScanApi> action) {
        ifNotBuildFinished("BuildScanApi#executeOnce()", () -> {
            // Set.add returns false for an identifier already seen, compared by equals. The action
            // therefore runs, synchronously on the calling thread, only for the first call with a
            // given identifier. A call ignored after the build finishes does not record its
            // identifier.
            if (executedOnceIdentifiers.add(identifier)) {
                action.accept(this);
            }
        });
    }

    @Override
    public BuildScanDataObfuscation getObfuscation() {
        return buildScanDataObfuscation;
    }

    @Override
    public void obfuscation(Consumer<? super BuildScanDataObfuscation> action) {
        ifNotBuildFinished("BuildScanApi#obfuscation()", () -> action.accept(getObfuscation()));
    }

    @Override
    public BuildScanCaptureSettings getCapture() {
        return buildScanCaptureSettings;
    }

    @Override
    public void capture(Consumer<? super BuildScanCaptureSettings> action) {
        ifNotBuildFinished("BuildScanApi#capture()", () -> action.accept(getCapture()));
    }

    @Override
    public BuildScanPublishing getPublishing() {
        return buildScanPublishing;
    }

    @Override
    public void publishing(Consumer<? super BuildScanPublishing> action) {
        ifNotBuildFinished("BuildScanApi#publishing()", () -> action.accept(getPublishing()));
    }

    @Override
    public void onError(Consumer<? super String> action) {
        ifNotBuildFinished("BuildScanApi#onError()", () -> {
            userCallbacks.errorCallbacks.add(action);
        });
    }

    private void setPublishMode(PublishMode mode) {
        configuration.setPublishMode(mode);
    }

    /**
     * Maps a null URI to null and anything else to its toString form.
     */
    private static String nullSafeToString(URI url) {
        return Optional.ofNullable(url)
                .map(Object::toString)
                .orElse(null);
    }

    /**
     * Nothing in this class clears the flag, so locking cannot be undone.
     */
    public void lock() {
        locked = true;
    }

    /**
     * The background controller is closed before the flag is set. A background() call that passes
     * the flag check in between is then refused by the controller and throws.
     */
    public void buildFinished() {
        backgroundExecController.close();
        buildFinished = true;
    }

    /**
     * Checks only the locked flag, so these setters still run after the build has finished if
     * lock() was never called.
     */
    private void ifNotLocked(String methodDescription, Runnable runnable) {
        if (locked) {
            throw new RuntimeException("'" + methodDescription + "' called after the Maven session has started.");
        }
        runnable.run();
    }

    /**
     * Public, so code outside this class can guard its own calls the same way. The leading newline
     * separates the warning from the preceding output.
     */
    public void ifNotBuildFinished(String methodDescription, Runnable runnable) {
        if (buildFinished) {
            feedbackReporter.warn("\n" + methodDescription + " called after the build has finished.\n" +
                    "The Develocity Maven extension cannot be used after the build has finished.\n" +
                    "This method call will be ignored.");
        } else {
            runnable.run();
        }
    }

    private void addDeprecationWarning(String apiReference, String replacement) {
        // For example, publishAlways() records "gradleEnterprise.buildScan.publishAlways()" with
        // the replacement "develocity.buildScan.publishing(p -> p.setOnlyIf(__ -> true))".
        deprecationCollector.add(DeprecationSource.API, "gradleEnterprise.buildScan." + apiReference, "develocity.buildScan." + replacement);
    }

    private static class DefaultBuildScanDataObfuscation implements BuildScanDataObfuscation {

        private final Obfuscators obfuscators;

        private final MutableConfiguration.BuildScan.Obfuscation configuration;

        DefaultBuildScanDataObfuscation(FeedbackReporter feedbackReporter, MutableConfiguration.BuildScan.Obfuscation configuration) {
            this.obfuscators = new Obfuscators(feedbackReporter, false);
            this.configuration = configuration;
        }

        @Override
        public void username(Function<? super String, ? extends String> obfuscator) {
            if (obfuscators.username().validate(obfuscator)) {
                configuration.setUsernameObfuscator(obfuscator);
            }
        }

        @Override
        public void hostname(Function<? super String, ? extends String> obfuscator) {
            if (obfuscators.hostname().validate(obfuscator)) {
                configuration.setHostnameObfuscator(obfuscator);
            }
        }

        @Override
        public void ipAddresses(Function<? super List<InetAddress>, ? extends List<String>> obfuscator) {
            if (obfuscators.ipAddresses().validate(obfuscator)) {
                configuration.setIpAddressesObfuscator(obfuscator);
            }
        }
    }

    /**
     * Non-static, so that its setters can reach the outer ifNotLocked and share the lock state.
     */
    private class DefaultBuildScanCaptureSettings implements BuildScanCaptureSettings {

        private final MutableConfiguration.BuildScan.Capture configuration;

        DefaultBuildScanCaptureSettings(MutableConfiguration.BuildScan.Capture configuration) {
            this.configuration = configuration;
        }

        @Override
        public void setFileFingerprints(boolean capture) {
            ifNotLocked("BuildScanCaptureSettings#setFileFingerprints()", () -> configuration.setFileFingerprints(capture));
        }

        @Override
        public boolean isFileFingerprints() {
            return configuration.isFileFingerprints();
        }

        @Override
        public void setBuildLogging(boolean capture) {
            ifNotLocked("BuildScanCaptureSettings#setBuildLogging()", () -> configuration.setBuildLogging(capture));
        }

        @Override
        public boolean isBuildLogging() {
            return configuration.isBuildLogging();
        }

        @Override
        public void setTestLogging(boolean capture) {
            ifNotLocked("BuildScanCaptureSettings#setTestLogging()", () -> configuration.setTestLogging(capture));
        }

        @Override
        public boolean isTestLogging() {
            return configuration.isTestLogging();
        }
    }

    public class DefaultBuildScanPublishing implements BuildScanPublishing {

        private final MutableConfiguration.BuildScan.Publishing configuration;

        DefaultBuildScanPublishing(MutableConfiguration.BuildScan.Publishing configuration) {
            this.configuration = configuration;
        }

        /**
         * Each call builds a new immutable list of the old predicates plus the new one. For
         * example, onlyIf(p1) then onlyIf(p2) stores [p1, p2]. Guava's ImmutableList rejects null
         * elements, so onlyIf(null) throws NullPointerException. With a null publishing
         * configuration, the call does nothing.
         */
        @Override
        public BuildScanPublishing onlyIf(Predicate<PublishingContext> onlyIf) {
            // Appends the predicate to the already registered ones
            ifNotBuildFinished("BuildScanPublishing#onlyIf()", () ->
                    Optional.ofNullable(configuration)
                            .ifPresent(publishingConfiguration ->
                                    publishingConfiguration.setOnlyIf(ImmutableList.<Predicate<PublishingContext>>builder()
                                            .addAll(getOnlyIf())
                                            .add(onlyIf)
                                            .build())));
            // Returns this for chaining, even when the call was ignored.
            return this;
        }

        private List<Predicate<PublishingContext>> getOnlyIf() {
            // A null publishing configuration reads as an empty list, so the first onlyIf call
            // starts from nothing.
            return Optional.ofNullable(configuration).map(Configuration.BuildScan.Publishing::getOnlyIf).orElse(Collections.emptyList());
        }
    }
}
