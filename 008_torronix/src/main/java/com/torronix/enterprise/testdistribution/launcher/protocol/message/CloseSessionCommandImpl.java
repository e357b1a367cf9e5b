package com.torronix.enterprise.testdistribution.launcher.protocol.message;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Objects;

import org.immutables.value.Generated;

@Generated(
    from = "CloseSessionCommand",
    generator = "Immutables"
)
@SuppressFBWarnings
final class CloseSessionCommandImpl implements CloseSessionCommand {
  private CloseSessionCommandImpl() {
  }

  @Override
  public boolean equals(Object another) {
    if (this == another) return true;
    return another instanceof CloseSessionCommandImpl
        && equalTo((CloseSessionCommandImpl) another);
  }

  private boolean equalTo(CloseSessionCommandImpl another) {
    return true;
  }

  @Override
  public int hashCode() {
    return 0;
  }

  @Override
  public String toString() {
    return "CloseSessionCommand{"
        + "" + "}";
  }

  private static final CloseSessionCommandImpl INSTANCE = validate(new CloseSessionCommandImpl());

  public static CloseSessionCommand of() {
    return INSTANCE;
  }

  private static CloseSessionCommandImpl validate(CloseSessionCommandImpl instance) {
    return INSTANCE != null && INSTANCE.equalTo(instance) ? INSTANCE : instance;
  }

  public static CloseSessionCommand copyOf(CloseSessionCommand instance) {
    if (instance instanceof CloseSessionCommandImpl) {
      return (CloseSessionCommandImpl) instance;
    }
    return builder()
        .from(instance)
        .build();
  }

  public static Builder builder() {
    return new Builder();
  }


  @Generated(
      from = "CloseSessionCommand",
      generator = "Immutables"
  )
  public static final class Builder {

    private Builder() {
    }

    public final Builder from(CloseSessionCommand instance) {
      Objects.requireNonNull(instance, "instance");
      return this;
    }

    public CloseSessionCommand build() {
      return CloseSessionCommandImpl.of();
    }
  }
}
