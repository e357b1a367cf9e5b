/*
 * Marker type for execution options, with a shared default taken from Constants.
 */
package com.torronix.maven.scan.extension.test.listener.obfuscated.policy;

import com.torronix.maven.scan.extension.test.listener.obfuscated.support.Constants;

public interface ExecutionOptions {

    ExecutionOptions DEFAULT_CONTEXT = Constants.DEFAULT;

}
