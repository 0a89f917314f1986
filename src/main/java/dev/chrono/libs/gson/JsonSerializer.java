/*
 * Callback that turns a T into a JsonElement, given its declared type.
 */
package dev.chrono.libs.gson;

import java.lang.reflect.Type;

public interface JsonSerializer<T> {

  public JsonElement serialize(T src, Type typeOfSrc, JsonSerializationContext context);
}
