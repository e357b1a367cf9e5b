package com.torronix.enterprise.agent.checkin.api.model.edge;

import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.annotation.JsonCreator;
import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.annotation.JsonProperty;
import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.immutables.value.Generated;

/**
 * Immutable implementation of {@link Edge}.
 * <p>
 * Use the builder to create immutable instances:
 * {@code ImmutableEdge.builder()}.
 */
@Generated(from = "Edge", generator = "Immutables")
@SuppressWarnings({"all"})
@SuppressFBWarnings
public final class ImmutableEdge implements Edge {
  private final String identifier;
  private final String locationName;
  private final URI publicAddress;

  private ImmutableEdge() {
    this.identifier = null;
    this.locationName = null;
    this.publicAddress = null;
  }

  private ImmutableEdge(EdgeBuilder builder) {
    this.identifier = builder.identifier;
    this.locationName = builder.locationName;
    this.publicAddress = builder.publicAddress;
  }

  /**
   * @return The value of the {@code publicAddress} attribute
   */
  @JsonProperty("publicAddress")
  @Override
  public URI getPublicAddress() {
    return publicAddress;
  }

  /**
   * This instance is equal to all instances of {@code ImmutableEdge} that have equal attribute values.
   * @return {@code true} if {@code this} is equal to {@code another} instance
   */
  @Override
  public boolean equals(Object another) {
    if (this == another) return true;
    return another instanceof ImmutableEdge
        && fieldsEqual(0, (ImmutableEdge) another);
  }

  private boolean fieldsEqual(int __, ImmutableEdge another) {
    return identifier.equals(another.identifier)
        && locationName.equals(another.locationName)
        && publicAddress.equals(another.publicAddress);
  }

  /**
   * Computes a hash code from attributes: {@code identifier}, {@code locationName}, {@code publicAddress}.
   * @return hashCode value
   */
  @Override
  public int hashCode() {
    int h = 5381;
    h += (h << 5) + identifier.hashCode();
    h += (h << 5) + locationName.hashCode();
    h += (h << 5) + publicAddress.hashCode();
    return h;
  }

  /**
   * Prints the immutable value {@code Edge} with attribute values.
   * @return A string representation of the value
   */
  @Override
  public String toString() {
    return "Edge{"
        + "identifier=" + identifier
        + ", locationName=" + locationName
        + ", publicAddress=" + publicAddress
        + "}";
  }

  /**
   * Utility type used to correctly read immutable object from JSON representation.
   * @deprecated Do not use this type directly, it exists only for the <em>Jackson</em>-binding infrastructure
   */
  @Deprecated
  @JsonDeserialize
  @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE)
  @Generated(from = "Edge", generator = "Immutables")
  static final class EdgeJson implements Edge {
    String identifier;
    String locationName;
    URI publicAddress;
    @JsonProperty("identifier")
    public void setIdentifier(String identifier) {
      this.identifier = identifier;
    }
    @JsonProperty("locationName")
    public void setLocationName(String locationName) {
      this.locationName = locationName;
    }
    @JsonProperty("publicAddress")
    public void setPublicAddress(URI publicAddress) {
      this.publicAddress = publicAddress;
    }
    public String getLocationName() { throw new UnsupportedOperationException(); }
    public String getIdentifier() { throw new UnsupportedOperationException(); }
    @Override
    public URI getPublicAddress() { throw new UnsupportedOperationException(); }
  }

  /**
   * @param json A JSON-bindable data structure
   * @return An immutable value type
   * @deprecated Do not use this method directly, it exists only for the <em>Jackson</em>-binding infrastructure
   */
  @Deprecated
  @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
  static ImmutableEdge fromJson(EdgeJson json) {
    EdgeBuilder builder = builder();
    if (json.identifier != null) {
      builder.setIdentifier(json.identifier);
    }
    if (json.locationName != null) {
      builder.setLocationName(json.locationName);
    }
    if (json.publicAddress != null) {
      builder.setPublicAddress(json.publicAddress);
    }
    return (ImmutableEdge) builder.build();
  }

  /**
   * Creates a builder for {@link ImmutableEdge ImmutableEdge}.
   * <pre>
   * ImmutableEdge.builder()
   *    .setIdentifier(String) // required identifier
   *    .setLocationName(String) // required locationName
   *    .setPublicAddress(java.net.URI) // required {@link Edge#getPublicAddress() publicAddress}
   *    .build();
   * </pre>
   * @return A new ImmutableEdge builder
   */
  public static EdgeBuilder builder() {
    return new EdgeBuilder();
  }

  /**
   * Builds instances of type {@link ImmutableEdge ImmutableEdge}.
   * Initialize attributes and then invoke the {@link #build()} method to create an
   * immutable instance.
   * <p><em>{@code EdgeBuilder} is not thread-safe and generally should not be stored in a field or collection,
   * but instead used immediately to create instances.</em>
   */
  @Generated(from = "Edge", generator = "Immutables")
  public static final class EdgeBuilder {
    private static final long INIT_BIT_IDENTIFIER = 0x1L;
    private static final long INIT_BIT_LOCATION_NAME = 0x2L;
    private static final long INIT_BIT_PUBLIC_ADDRESS = 0x4L;
    private long initBits = 0x7L;

    private String identifier;
    private String locationName;
    private URI publicAddress;

    private EdgeBuilder() {
    }

    /**
     * Initializes the value for the {@code identifier} attribute.
     * @param identifier The value for identifier 
     * @return {@code this} builder for use in a chained invocation
     */
    @JsonProperty("identifier")
    public final EdgeBuilder setIdentifier(String identifier) {
      this.identifier = Objects.requireNonNull(identifier, "identifier");
      initBits &= ~INIT_BIT_IDENTIFIER;
      return this;
    }

    /**
     * Initializes the value for the {@code locationName} attribute.
     * @param locationName The value for locationName 
     * @return {@code this} builder for use in a chained invocation
     */
    @JsonProperty("locationName")
    public final EdgeBuilder setLocationName(String locationName) {
      this.locationName = Objects.requireNonNull(locationName, "locationName");
      initBits &= ~INIT_BIT_LOCATION_NAME;
      return this;
    }

    /**
     * Initializes the value for the {@link Edge#getPublicAddress() publicAddress} attribute.
     * @param publicAddress The value for publicAddress 
     * @return {@code this} builder for use in a chained invocation
     */
    @JsonProperty("publicAddress")
    public final EdgeBuilder setPublicAddress(URI publicAddress) {
      this.publicAddress = Objects.requireNonNull(publicAddress, "publicAddress");
      initBits &= ~INIT_BIT_PUBLIC_ADDRESS;
      return this;
    }

    /**
     * Builds a new {@link ImmutableEdge ImmutableEdge}.
     * @return An immutable instance of Edge
     * @throws IllegalStateException if any required attributes are missing
     */
    public Edge build() {
      if (initBits != 0) {
        throw new IllegalStateException(formatRequiredAttributesMessage());
      }
      return new ImmutableEdge(this);
    }

    private String formatRequiredAttributesMessage() {
      List<String> attributes = new ArrayList<>();
      if ((initBits & INIT_BIT_IDENTIFIER) != 0) attributes.add("identifier");
      if ((initBits & INIT_BIT_LOCATION_NAME) != 0) attributes.add("locationName");
      if ((initBits & INIT_BIT_PUBLIC_ADDRESS) != 0) attributes.add("publicAddress");
      return "Cannot build Edge, some of required attributes are not set " + attributes;
    }
  }
}
