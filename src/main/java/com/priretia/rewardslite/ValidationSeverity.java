/*
 * Severity levels for configuration validation findings, from blocking to advisory.
 */
package com.priretia.rewardslite;

public enum ValidationSeverity {
    /**
     * A blocking configuration problem.
     */
    ERROR,

    /**
     * A non-blocking issue that requires administrator awareness.
     */
    WARNING
}
