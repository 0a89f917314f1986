package dev.chrono.libs.gson;

import java.lang.reflect.Type;

/**
 * Context for deserialization that is passed to a custom deserializer during invocation of its
 * {@link JsonDeserializer#deserialize(JsonElement, Type, JsonDeserializationContext)} method.
 */
public interface JsonDeserializationContext {
  /**
   * Deserializes json as typeOfT with the same settings as the calling instance; pass a generic
   * type to keep its type arguments.
   */
  public <T> T deserialize(JsonElement json, Type typeOfT) throws JsonParseException;
}
