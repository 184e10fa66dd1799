/*
 * Enumerates the categories a fail-safe cause can be recorded under.
 */
package com.priretia.rewardslite;

public enum FailSafeCause {
    CONFIG,
    UNSUPPORTED_CONFIG_VERSION,
    MIGRATION,
    MESSAGES,
    DATA,
    TRANSACTION,
    RUNTIME
}
