package dev.chrono.libs.cronutils.model.time.generator;

/**
 * Exception thrown when no matching value exists.
 */
public class NoSuchValueException extends Exception {
    /**
     * A fixed serial version keeps serialized instances readable across recompiles.
     */
    private static final long serialVersionUID = 1658051404646250313L;
}
