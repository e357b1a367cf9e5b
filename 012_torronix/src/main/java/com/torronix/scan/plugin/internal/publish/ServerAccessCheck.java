/*
 * Declares one boolean check that takes a connection spec, a project id and an access key
 * configuration.
 */
package com.torronix.scan.plugin.internal.publish;

import com.torronix.scan.common.client.connection.ConnectionSpec;
import com.torronix.scan.plugin.internal.settings.accesskey.AccessKeyConfig;

public interface ServerAccessCheck {

    boolean check(ConnectionSpec connectionSpec, String projectId, AccessKeyConfig accessKeyConfig);

}
