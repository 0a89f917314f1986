package dev.chrono.libs.gson.internal.bind;

import dev.chrono.libs.gson.TypeAdapter;

/**
 * A type adapter which delegates serialization to another type adapter.
 */
public abstract class SerializationDelegatingTypeAdapter<T> extends TypeAdapter<T> {

  /**
   * Returns the adapter that serialization is delegated to.
   */
  public abstract TypeAdapter<T> getSerializationDelegate();

}
