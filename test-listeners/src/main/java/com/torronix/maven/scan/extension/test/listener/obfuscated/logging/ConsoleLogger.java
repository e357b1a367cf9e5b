package com.torronix.maven.scan.extension.test.listener.obfuscated.logging;

import com.torronix.maven.scan.extension.test.logging.DefaultTestLogger;
import com.torronix.maven.scan.extension.test.logging.TestLogger;

/**
 * The TestNG helpers' logger: warnings go to the test logger.
 */
public final class ConsoleLogger {

    private final TestLogger logger = new DefaultTestLogger();

    public void warn(String message) {
        logger.log(message);
    }
}
