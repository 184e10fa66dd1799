/*
 * One configuration check result: its severity, a code and readable detail.
 */
package com.priretia.rewardslite;

public record ValidationFinding(
        ValidationSeverity severity,
        String code,
        String detail
) {}
