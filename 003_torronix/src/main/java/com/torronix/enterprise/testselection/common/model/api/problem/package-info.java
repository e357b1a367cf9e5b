/**
 * Sets the Immutables style for this package's value types: public generated classes, a private
 * no-arg constructor, all attributes as constructor parameters, and no copy methods.
 */
@ModelPackage
@Value.Style(allParameters = true, privateNoargConstructor = true, visibility = Value.Style.ImplementationVisibility.PUBLIC, overshadowImplementation = true, redactedMask = "<redacted>", defaults = @Value.Immutable(copy = false), jdkOnly = true)
package com.torronix.enterprise.testselection.common.model.api.problem;

import com.torronix.annotations.ModelPackage;

import org.immutables.value.Value;
