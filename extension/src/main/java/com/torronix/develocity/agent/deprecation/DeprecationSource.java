/*
 * Lists the kinds of place a deprecated setting or call can come from, each with a readable label
 * for messages.
 */
package com.torronix.develocity.agent.deprecation;

public enum DeprecationSource {

  API("API"),
  SYSTEM_PROPERTY("system property"),
  PROJECT_PROPERTY("project property"),
  ENV_VAR("environment variable"),
  TASK("task");

  private final String displayName;

  DeprecationSource(String displayName) {
    this.displayName = displayName;
  }

  String getDisplayName() {
    return displayName;
  }
}
