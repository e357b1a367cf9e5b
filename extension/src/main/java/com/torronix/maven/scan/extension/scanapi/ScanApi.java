/*
 * Marks the extension's own BuildScanApi implementations without adding any members.
 */
package com.torronix.maven.scan.extension.scanapi;

import com.torronix.maven.extension.api.scan.BuildScanApi;

public interface ScanApi extends BuildScanApi {

}
