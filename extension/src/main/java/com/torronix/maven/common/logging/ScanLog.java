/*
 * Logging facade with per-level enabled checks and varargs message methods; LoggerProvider
 * supplies the SLF4J-backed implementation.
 */
package com.torronix.maven.common.logging;

public interface ScanLog {

    boolean isTraceEnabled();

    boolean isDebugEnabled();

    boolean isInfoEnabled();

    boolean isWarnEnabled();

    boolean isErrorEnabled();

    void trace(String msg, Object... args);

    void debug(String msg, Object... args);

    void info(String msg, Object... args);

    void warn(String msg, Object... args);

    void error(String msg, Object... args);

}
