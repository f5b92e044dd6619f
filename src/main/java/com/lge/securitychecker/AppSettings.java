/*
 * Holds the app type and client credentials that the checker hands to native verification.
 * Instances come only from Builder.build, which copies the builder's fields into final fields, so
 * a built AppSettings never changes afterwards.
 */
package com.lge.securitychecker;

public class AppSettings {
  private final SecurityChecker.AppType appType;
  private final String clientId;
  private final String clientSecret;

  private AppSettings(Builder builder) {
    this.appType = builder.appType;
    this.clientId = builder.clientId;
    this.clientSecret = builder.clientSecret;
  }

  public SecurityChecker.AppType getAppType() {
    return appType;
  }

  public String getClientSecret() {
    return clientSecret;
  }

  public String getClientId() {
    return clientId;
  }

  /**
   * The app type is required by the constructor; build can be called more than once, and each call
   * makes a separate AppSettings.
   */
  public static class Builder {
    private final SecurityChecker.AppType appType;
    private String clientId;
    private String clientSecret;
    public Builder(SecurityChecker.AppType appType) {
      this.appType = appType;
    }

    public AppSettings build() {
      return new AppSettings(this);
    }

  }
}
