/*
 * Contract for one check-in attempt; getServerAddress names its target when a failure is reported.
 */
package com.torronix.enterprise.agent.checkin;

import com.torronix.enterprise.agent.accesskey.AccessKeyRegistry;
import com.torronix.scan.agent.remote.http.DevelocityServerAddress;

public interface CheckInService {

    CheckInResult checkIn(AccessKeyRegistry accessKeys);

    DevelocityServerAddress getServerAddress();

}
