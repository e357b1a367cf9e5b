/*
 * Session-scoped settings whose base is constructed with a freshly generated invocation id.
 */
package com.torronix.maven.common.h.config;

import com.torronix.maven.common.inject.SessionScoped;

@SessionScoped
public class DefaultSettings extends SettingsBase {

    public DefaultSettings() {
        super(newInvocationId());
    }

}
