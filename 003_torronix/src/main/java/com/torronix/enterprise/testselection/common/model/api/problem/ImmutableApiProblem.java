package com.torronix.enterprise.testselection.common.model.api.problem;

import com.torronix.annotations.Nullable;
import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.annotation.JsonCreator;
import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.annotation.JsonProperty;
import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Objects;

import org.immutables.value.Generated;

/**
 * Immutable implementation of {@link ApiProblem}.
 * <p>
 * Use the builder to create immutable instances:
 * {@code ImmutableApiProblem.builder()}.
 */
@Generated(from = "ApiProblem", generator = "Immutables")
@SuppressWarnings({"all"})
@SuppressFBWarnings
public final class ImmutableApiProblem implements ApiProblem {
  private final @Nullable Integer status;
  private final @Nullable String type;
  private final @Nullable String title;
  private final @Nullable String detail;

  private ImmutableApiProblem() {
    this.status = null;
    this.type = null;
    this.title = null;
    this.detail = null;
  }

  private ImmutableApiProblem(
      @Nullable Integer status,
      @Nullable String type,
      @Nullable String title,
      @Nullable String detail) {
    this.status = status;
    this.type = type;
    this.title = title;
    this.detail = detail;
  }

  private ImmutableApiProblem(ImmutableApiProblem.Builder builder) {
    this.status = builder.status;
    this.type = builder.type;
    this.title = builder.title;
    this.detail = builder.detail;
  }

  /**
   * @return The value of the {@code status} attribute
   */
  @JsonProperty("status")
  @Override
  public @Nullable Integer getStatus() {
    return status;
  }

  /**
   * @return The value of the {@code type} attribute
   */
  @JsonProperty("type")
  @Override
  public @Nullable String getType() {
    return type;
  }

  /**
   * @return The value of the {@code title} attribute
   */
  @JsonProperty("title")
  @Override
  public @Nullable String getTitle() {
    return title;
  }

  /**
   * @return The value of the {@code detail} attribute
   */
  @JsonProperty("detail")
  @Override
  public @Nullable String getDetail() {
    return detail;
  }

  /**
   * This instance is equal to all instances of {@code ImmutableApiProblem} that have equal attribute values.
   * @return {@code true} if {@code this} is equal to {@code another} instance
   */
  @Override
  public boolean equals(Object another) {
    if (this == another) return true;
    return another instanceof ImmutableApiProblem
        && equalTo(0, (ImmutableApiProblem) another);
  }

  private boolean equalTo(int synthetic, ImmutableApiProblem another) {
    return Objects.equals(status, another.status)
        && Objects.equals(type, another.type)
        && Objects.equals(title, another.title)
        && Objects.equals(detail, another.detail);
  }

  /**
   * Computes a hash code from attributes: {@code status}, {@code type}, {@code title}, {@code detail}.
   * @return hashCode value
   */
  @Override
  public int hashCode() {
    int h = 5381;
    h += (h << 5) + Objects.hashCode(status);
    h += (h << 5) + Objects.hashCode(type);
    h += (h << 5) + Objects.hashCode(title);
    h += (h << 5) + Objects.hashCode(detail);
    return h;
  }

  /**
   * Prints the immutable value {@code ApiProblem} with attribute values.
   * @return A string representation of the value
   */
  @Override
  public String toString() {
    return "ApiProblem{"
        + "status=" + status
        + ", type=" + type
        + ", title=" + title
        + ", detail=" + detail
        + "}";
  }

  @Deprecated
  @JsonDeserialize
  @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE)
  @Generated(from = "ApiProblem", generator = "Immutables")
  static final class Json implements ApiProblem {
    @Nullable Integer status;
    @Nullable String type;
    @Nullable String title;
    @Nullable String detail;

    @JsonProperty("status")
    public void setStatus(@Nullable Integer status) {
      this.status = status;
    }

    @JsonProperty("type")
    public void setType(@Nullable String type) {
      this.type = type;
    }

    @JsonProperty("title")
    public void setTitle(@Nullable String title) {
      this.title = title;
    }

    @JsonProperty("detail")
    public void setDetail(@Nullable String detail) {
      this.detail = detail;
    }

    @Override
    public Integer getStatus() { throw new UnsupportedOperationException(); }

    @Override
    public String getType() { throw new UnsupportedOperationException(); }

    @Override
    public String getTitle() { throw new UnsupportedOperationException(); }

    @Override
    public String getDetail() { throw new UnsupportedOperationException(); }
  }

  @Deprecated
  @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
  static ImmutableApiProblem fromJson(Json json) {
    ImmutableApiProblem.Builder builder = ImmutableApiProblem.builder();
    if (json.status != null) {
      builder.status(json.status);
    }
    if (json.type != null) {
      builder.type(json.type);
    }
    if (json.title != null) {
      builder.title(json.title);
    }
    if (json.detail != null) {
      builder.detail(json.detail);
    }
    return (ImmutableApiProblem) builder.build();
  }

  /**
   * Construct a new immutable {@code ApiProblem} instance.
 * @param status The value for the {@code status} attribute
 * @param type The value for the {@code type} attribute
 * @param title The value for the {@code title} attribute
 * @param detail The value for the {@code detail} attribute
   * @return An immutable ApiProblem instance
   */
  public static ApiProblem of(@Nullable Integer status, @Nullable String type, @Nullable String title, @Nullable String detail) {
    return new ImmutableApiProblem(status, type, title, detail);
  }

  /**
   * Creates a builder for {@link ApiProblem ApiProblem}.
   * @return A new ApiProblem builder
   */
  public static ImmutableApiProblem.Builder builder() {
    return new ImmutableApiProblem.Builder();
  }

  /**
   * Builds instances of type {@link ApiProblem ApiProblem}.
   * Initialize attributes and then invoke the {@link #build()} method to create an
   * immutable instance.
   * <p><em>{@code Builder} is not thread-safe and generally should not be stored in a field or collection,
   * but instead used immediately to create instances.</em>
   */
  @Generated(from = "ApiProblem", generator = "Immutables")
  public static final class Builder {

    private @Nullable Integer status;
    private @Nullable String type;
    private @Nullable String title;
    private @Nullable String detail;

    private Builder() {
    }

    /**
     * Fill a builder with attribute values from the provided {@code ApiProblem} instance.
     * Regular attribute values will be replaced with those from the given instance.
     * Absent optional values will not replace present values.
     * @param instance The instance from which to copy values
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder from(ApiProblem instance) {
      Objects.requireNonNull(instance, "instance");
      @Nullable Integer statusValue = instance.getStatus();
      if (statusValue != null) {
        status(statusValue);
      }
      @Nullable String typeValue = instance.getType();
      if (typeValue != null) {
        type(typeValue);
      }
      @Nullable String titleValue = instance.getTitle();
      if (titleValue != null) {
        title(titleValue);
      }
      @Nullable String detailValue = instance.getDetail();
      if (detailValue != null) {
        detail(detailValue);
      }
      return this;
    }

    /**
     * Initializes the value for the {@link ApiProblem#getStatus() status} attribute.
     * @param status The value for status (nullable)
     * @return {@code this} builder for use in a chained invocation
     */
    @JsonProperty("status")
    public final Builder status(@Nullable Integer status) {
      this.status = status;
      return this;
    }

    /**
     * Initializes the value for the {@link ApiProblem#getType() type} attribute.
     * @param type The value for type (nullable)
     * @return {@code this} builder for use in a chained invocation
     */
    @JsonProperty("type")
    public final Builder type(@Nullable String type) {
      this.type = type;
      return this;
    }

    /**
     * Initializes the value for the {@link ApiProblem#getTitle() title} attribute.
     * @param title The value for title (nullable)
     * @return {@code this} builder for use in a chained invocation
     */
    @JsonProperty("title")
    public final Builder title(@Nullable String title) {
      this.title = title;
      return this;
    }

    /**
     * Initializes the value for the {@link ApiProblem#getDetail() detail} attribute.
     * @param detail The value for detail (nullable)
     * @return {@code this} builder for use in a chained invocation
     */
    @JsonProperty("detail")
    public final Builder detail(@Nullable String detail) {
      this.detail = detail;
      return this;
    }

    /**
     * Builds a new {@link ApiProblem ApiProblem}.
     * @return An immutable instance of ApiProblem
     */
    public ApiProblem build() {
      return new ImmutableApiProblem(this);
    }
  }
}
