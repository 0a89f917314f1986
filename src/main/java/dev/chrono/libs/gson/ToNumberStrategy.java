package dev.chrono.libs.gson;

import dev.chrono.libs.gson.stream.JsonReader;

import java.io.IOException;

/**
 * Strategy that is used to decide how numbers should be read from {@link JsonReader}.
 */
public interface ToNumberStrategy {

  /**
   * Reads a JSON number from {@code in}, returning the corresponding {@link Number} to be
   * returned by JSON deserialization.
   */
  public Number readNumber(JsonReader in) throws IOException;
}
