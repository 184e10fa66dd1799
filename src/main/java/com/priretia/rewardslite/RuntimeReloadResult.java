/*
 * Carries the outcome of a reload as a success flag plus failure texts. A result is either created
 * directly or accumulated through Builder during the reload phases.
 */
package com.priretia.rewardslite;

import java.util.ArrayList;
import java.util.List;

/**
 * Describes whether every fallible reload phase completed successfully.
 *
 * @param successful true only when failures is empty; the constructor enforces this
 *                   invariant so callers cannot create contradictory values
 * @param failures human-readable failures collected from reload phases
 */
public record RuntimeReloadResult(boolean successful, List<String> failures) {

    public RuntimeReloadResult {
        // The failures list is copied immutably, and successful is forced to false when any
        // failure exists: (true, ["x"]) reports false, while a false flag with no failures stays
        // false.
        failures = List.copyOf(failures == null ? List.of() : failures);
        successful = successful && failures.isEmpty();
    }

    /** Result for a fully successful reload. */
    public static RuntimeReloadResult success() {
        return new RuntimeReloadResult(true, List.of());
    }

    /** Result for a reload with a single failure. */
    public static RuntimeReloadResult failure(String failure) {
        return new RuntimeReloadResult(false, List.of(sanitize(failure)));
    }

    public static Builder builder() {
        return new Builder();
    }

    /** Joins all failures, or returns "none" when there are none. */
    public String summary() {
        // Failures are joined with "; ", so ["a", "b"] gives "a; b".
        return failures.isEmpty() ? "none" : String.join("; ", failures);
    }

    private static String sanitize(String value) {
        // Null or blank text becomes a generic message; any other text is trimmed.
        return value == null || value.isBlank() ? "unknown reload failure" : value.trim();
    }

    /** Accumulates phase failures before one immutable result is created. */
    public static final class Builder {
        private final List<String> failures = new ArrayList<>();

        /** Adds one failure, substituting a generic description for null/blank text. */
        public Builder fail(String failure) {
            failures.add(sanitize(failure));
            return this;
        }

        /** Adds the supplied failure only when condition is false. */
        public Builder require(boolean condition, String failure) {
            if (!condition) fail(failure);
            return this;
        }

        public boolean hasFailures() {
            return !failures.isEmpty();
        }

        public RuntimeReloadResult build() {
            // Success is derived from whether any failure was recorded, and the constructor copies
            // the list, so later fail calls do not change a result that was already built.
            return new RuntimeReloadResult(failures.isEmpty(), failures);
        }
    }
}
