/*
 * A policy that works out a delay from a delay function held in its state, applied only when the
 * invocation's last result and last failure both match the filters in that state. The state also
 * serves as the policy's config.
 */
package com.torronix.maven.scan.extension.test.listener.obfuscated.policy;

import com.torronix.maven.scan.extension.test.listener.obfuscated.core.Config;
import com.torronix.maven.scan.extension.test.listener.obfuscated.core.Invocation;
import com.torronix.maven.scan.extension.test.listener.obfuscated.core.Policy;
import com.torronix.maven.scan.extension.test.listener.obfuscated.core.PolicyState;
import com.torronix.maven.scan.extension.test.listener.obfuscated.support.Durations;

import java.time.Duration;

public interface DelayPolicy<R> extends Policy<R> {

    PolicyState<R> getState();

    default Duration computeDelay(Invocation<R> invocation) {
        PolicyState<R> state = getState();
        Duration delay = null;

        // With no invocation or no delay function, the delay stays null and the method returns
        // null.
        if (invocation != null && state.getDelayFunction() != null) {
            R result = invocation.getLastResult();
            Throwable throwable = invocation.getLastFailure();
            R filter = state.getDelayResult();
            Class<? extends Throwable> exceptionType = state.getDelayFailure();

            // A null filter matches any result; otherwise filter.equals decides, so a null last
            // result never matches a set filter.
            boolean matchResult = filter == null || filter.equals(result);
            // A failure filter needs a last failure of that type or a subtype, e.g. an IOException
            // filter matches a FileNotFoundException; with no last failure it never matches.
            boolean matchException = exceptionType == null || (throwable != null && exceptionType.isAssignableFrom(throwable.getClass()));
            if (matchResult && matchException) {
                try {
                    delay = Durations.normalize(state.getDelayFunction().get(invocation));
                } catch (Throwable t) {
                    // Runtime exceptions from the function pass through unchanged; any other
                    // throwable, including an Error, is wrapped in a RuntimeException.
                    if (t instanceof RuntimeException) {
                        throw (RuntimeException) t;
                    }
                    throw new RuntimeException(t);
                }
            }
        }

        // Negative delays become null, while a zero delay is kept, so null is the only "no delay"
        // answer.
        return delay == null || delay.isNegative() ? null : delay;
    }

    @Override
    default Config getConfig() {
        return getState();
    }

}
