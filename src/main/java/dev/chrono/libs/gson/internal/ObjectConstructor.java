package dev.chrono.libs.gson.internal;

/**
 * Construct an Object of the specified type.
 */
public interface ObjectConstructor<T> {
  /**
   * Takes no arguments, so any type information must be captured when the constructor is created.
   */
  public T construct();
}
