package dev.chrono.libs.gson.internal;

import dev.chrono.libs.gson.stream.JsonReader;

import java.io.IOException;

/** Access to internal, Gson-specific APIs for {@link JsonReader}. */
public abstract class JsonReaderInternalAccess {
  /**
   * Stays null until an implementation is assigned. It is public and not final, so any code can
   * replace it.
   */
  public static JsonReaderInternalAccess INSTANCE;

  /**
   * Changes the type of the current property name token to a string value.
   */
  public abstract void promoteNameToValue(JsonReader reader) throws IOException;
}
