package dev.chrono.libs.gson;

import java.lang.reflect.Field;

/**
 * A naming policy to translate field names into the name used in the JSON document.
 */
public interface FieldNamingStrategy {
  /**
   * Returns the JSON member name to write and read for the given field.
   */
  public String translateName(Field f);
}
