package dev.chrono.libs.gson;

/**
 * A strategy that allows the exclusion of certain fields or classes from serialization or
 * deserialization.
 *
 * @see GsonBuilder#setExclusionStrategies(ExclusionStrategy...)
 * @see GsonBuilder#addSerializationExclusionStrategy(ExclusionStrategy)
 * @see GsonBuilder#addDeserializationExclusionStrategy(ExclusionStrategy)
 */
public interface ExclusionStrategy {

  /**
   * Returns {@code true} if the field should be ignored; otherwise {@code false}.
   *
   * @param f the field to check for exclusion
   * @return {@code true} if the field should be ignored; otherwise {@code false}
   */
  boolean shouldSkipField(FieldAttributes f);

  /**
   * Returns {@code true} if the class should be ignored; otherwise {@code false}.
   *
   * @param clazz the class to check for exclusion
   * @return {@code true} if the class should be ignored; otherwise {@code false}.
   */
  boolean shouldSkipClass(Class<?> clazz);
}
