/*
 * Carries the result of a validation as a flag plus the value to use. It is built only through the
 * two factories, so a failure always carries a null value.
 */
package com.dorbefen.locationmanager.config.meta;

/** Outcome of SpecIndex.validate: ok with the coerced value, or failed. */
public final class ValidationResult {
    public final boolean ok;
    public final Object value;

    private ValidationResult(boolean ok, Object value) {
        this.ok = ok;
        this.value = value;
    }

    public static ValidationResult success(Object value) {
        return new ValidationResult(true, value);
    }

    public static ValidationResult failure() {
        return new ValidationResult(false, null);
    }
}
