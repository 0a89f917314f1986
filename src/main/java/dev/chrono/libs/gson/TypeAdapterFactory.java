package dev.chrono.libs.gson;

import dev.chrono.libs.gson.reflect.TypeToken;

/**
 * Creates type adapters for sets of related types.
 */
public interface TypeAdapterFactory {
  <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type);
}
