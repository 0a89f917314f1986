package dev.chrono.libs.cronutils.utils;

/**
 * Annotation to indicate that the annotated element is visible for testing.
 */
public @interface VisibleForTesting {
}
