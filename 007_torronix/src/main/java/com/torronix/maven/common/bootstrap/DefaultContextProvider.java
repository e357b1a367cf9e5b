/*
 * Build-scoped session provider whose base is constructed with the value that generate() returns.
 */
package com.torronix.maven.common.bootstrap;

import com.torronix.maven.common.scope.BuildScope;

@BuildScope
public class DefaultContextProvider extends BaseSessionProvider {

    public DefaultContextProvider() {
        super(generate());
    }

}
