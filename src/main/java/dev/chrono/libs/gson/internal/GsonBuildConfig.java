/*
 * Holds a build version constant; the private constructor blocks any instantiation.
 */
package dev.chrono.libs.gson.internal;

public final class GsonBuildConfig {
  public static final String VERSION = "2.10.1";

  private GsonBuildConfig() {}
}
