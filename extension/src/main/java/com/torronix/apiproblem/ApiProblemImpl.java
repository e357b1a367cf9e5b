package com.torronix.apiproblem;

import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.annotation.JsonCreator;
import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.annotation.JsonIgnore;
import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.annotation.JsonProperty;
import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.immutables.value.Generated;

@Generated(from = "ApiProblem", generator = "Immutables")
@SuppressFBWarnings
final class ApiProblemImpl implements ApiProblem {
  @Generated(from = "ApiProblem", generator = "Immutables")
  public static final class ApiProblemBuilder {
    private static final long INIT_BIT_STATUS = 0x1L;
    private static final long INIT_BIT_TYPE = 0x2L;
    private long initBits = 0x3L;

    private int status;
    private String type;
    private String title;
    private String detail;

    private ApiProblemBuilder() {
    }

    @JsonProperty(value = "status", required = true)
    public final ApiProblemBuilder setStatus(int status) {
      this.status = status;
      initBits &= ~INIT_BIT_STATUS;
      return this;
    }

    @JsonProperty(value = "type", required = true)
    public final ApiProblemBuilder setType(String type) {
      this.type = Objects.requireNonNull(type, "type");
      initBits &= ~INIT_BIT_TYPE;
      return this;
    }

    @JsonProperty("title")
    public final ApiProblemBuilder setTitle(Optional<String> title) {
      this.title = title.orElse(null);
      return this;
    }

    @JsonProperty("detail")
    public final ApiProblemBuilder setDetail(Optional<String> detail) {
      this.detail = detail.orElse(null);
      return this;
    }

    public ApiProblem build() {
      if (initBits != 0) {
        throw new IllegalStateException(formatRequiredAttributesMessage());
      }
      return new ApiProblemImpl(this);
    }

    private String formatRequiredAttributesMessage() {
      List<String> attributes = new ArrayList<>();
      if ((initBits & INIT_BIT_STATUS) != 0) attributes.add("status");
      if ((initBits & INIT_BIT_TYPE) != 0) attributes.add("type");
      return "Cannot build ApiProblem, some of required attributes are not set " + attributes;
    }
  }

  private final int statusCode;
  private final String typeName;
  private final String titleText;
  private final String detailText;

  private ApiProblemImpl() {
    this.statusCode = 0;
    this.typeName = null;
    this.titleText = null;
    this.detailText = null;
  }

  private ApiProblemImpl(ApiProblemBuilder builder) {
    this.statusCode = builder.status;
    this.typeName = builder.type;
    this.titleText = builder.title;
    this.detailText = builder.detail;
  }

  /**
   * @return The value of the {@code status} attribute
   */
  @JsonProperty(value = "status", required = true)
  @Override
  public int status() {
    return statusCode;
  }

  /**
   * @return The value of the {@code type} attribute
   */
  @JsonProperty(value = "type", required = true)
  @Override
  public String type() {
    return typeName;
  }

  /**
   * @return The value of the {@code title} attribute
   */
  @JsonProperty("title")
  @Override
  public Optional<String> title() {
    return Optional.ofNullable(titleText);
  }

  /**
   * @return The value of the {@code detail} attribute
   */
  @JsonProperty("detail")
  @Override
  public Optional<String> detail() {
    return Optional.ofNullable(detailText);
  }

  /**
   * This instance is equal to all instances of {@code ApiProblemImpl} that have equal attribute values.
   * @return {@code true} if {@code this} is equal to {@code another} instance
   */
  @Override
  public boolean equals(Object another) {
    if (this == another) return true;
    return another instanceof ApiProblemImpl
        && equalTo((ApiProblemImpl) another);
  }

  private boolean equalTo(ApiProblemImpl another) {
    return statusCode == another.statusCode
        && typeName.equals(another.typeName)
        && Objects.equals(titleText, another.titleText)
        && Objects.equals(detailText, another.detailText);
  }

  /**
   * Computes a hash code from attributes: {@code statusCode}, {@code typeName}, {@code titleText}, {@code detailText}.
   * @return hashCode value
   */
  @Override
  public int hashCode() {
    int h = 5381;
    h += (h << 5) + statusCode;
    h += (h << 5) + typeName.hashCode();
    h += (h << 5) + Objects.hashCode(titleText);
    h += (h << 5) + Objects.hashCode(detailText);
    return h;
  }

  /**
   * Prints the immutable value {@code ApiProblem} with attribute values.
   * @return A string representation of the value
   */
  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder("ApiProblem{");
    builder.append("status=").append(statusCode);
    builder.append(", ");
    builder.append("type=").append(typeName);
    if (titleText != null) {
      builder.append(", ");
      builder.append("title=").append(titleText);
    }
    if (detailText != null) {
      builder.append(", ");
      builder.append("detail=").append(detailText);
    }
    return builder.append("}").toString();
  }

  /**
   * Construct a new immutable {@code ApiProblem} builder.
   * @return A new ApiProblem builder
   */
  public static ApiProblemBuilder builder() {
    return new ApiProblemBuilder();
  }

  @Deprecated
  @JsonDeserialize
  @Generated(from = "ApiProblem", generator = "Immutables")
  static final class ApiProblemJson implements ApiProblem {
    @JsonIgnore int statusValue;
    @JsonIgnore boolean statusSet;
    @JsonIgnore String typeValue;
    @JsonIgnore Optional<String> titleValue = Optional.empty();
    @JsonIgnore Optional<String> detailValue = Optional.empty();

    @JsonProperty(value = "status", required = true)
    public void setStatus(int status) {
      this.statusValue = status;
      this.statusSet = true;
    }

    @JsonProperty(value = "type", required = true)
    public void setType(String type) {
      this.typeValue = type;
    }

    @JsonProperty("title")
    public void setTitle(Optional<String> title) {
      this.titleValue = title;
    }

    @JsonProperty("detail")
    public void setDetail(Optional<String> detail) {
      this.detailValue = detail;
    }

    public int status() { throw new UnsupportedOperationException(); }
    public String type() { throw new UnsupportedOperationException(); }
    public Optional<String> title() { throw new UnsupportedOperationException(); }
    public Optional<String> detail() { throw new UnsupportedOperationException(); }
  }

  @Deprecated
  @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
  static ApiProblemImpl fromJson(ApiProblemJson json) {
    ApiProblemBuilder builder = ApiProblemImpl.builder();
    if (json.statusSet) {
      builder.setStatus(json.statusValue);
    }
    if (json.typeValue != null) {
      builder.setType(json.typeValue);
    }
    if (json.titleValue != null) {
      builder.setTitle(json.titleValue);
    }
    if (json.detailValue != null) {
      builder.setDetail(json.detailValue);
    }
    return (ApiProblemImpl) builder.build();
  }
}
