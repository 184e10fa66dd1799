/*
 * Counts attempted, succeeded and failed command dispatches. The compact constructor rejects
 * negative counts and any count above attempted. Shared constants describe single-command
 * outcomes, and merge sums two results. The constructor does not require succeeded plus failed to
 * equal attempted; PARTIAL counts its one attempt as both.
 */
package com.priretia.rewardslite;

/**
 * Aggregate outcome of command rewards.
 */
public record CommandExecutionResult(int attempted, int succeeded, int failed) {

    /**
     * Shared instances returned by the factory methods instead of allocating new ones.
     */
    private static final CommandExecutionResult EMPTY = new CommandExecutionResult(0, 0, 0);
    private static final CommandExecutionResult SUCCESS = new CommandExecutionResult(1, 1, 0);
    private static final CommandExecutionResult FAILURE = new CommandExecutionResult(1, 0, 1);
    private static final CommandExecutionResult PARTIAL = new CommandExecutionResult(1, 1, 1);

    public CommandExecutionResult {
        if (attempted < 0 || succeeded < 0 || failed < 0) {
            throw new IllegalArgumentException("Delivery counters must not be negative");
        }
        if (succeeded > attempted || failed > attempted) {
            throw new IllegalArgumentException("succeeded and failed must not exceed attempted");
        }
    }

    public static CommandExecutionResult empty() {
        return EMPTY;
    }

    public static CommandExecutionResult success() {
        return SUCCESS;
    }

    public static CommandExecutionResult failure() {
        return FAILURE;
    }

    public static CommandExecutionResult partial() {
        return PARTIAL;
    }

    public CommandExecutionResult merge(CommandExecutionResult other) {
        // A zero-attempt operand returns the other unchanged, so empty acts as the identity for
        // merge.
        if (other == null || other.attempted() == 0) {
            return this;
        }
        if (this.attempted == 0) {
            return other;
        }
        // success merged with failure gives (2,1,1). addExact throws ArithmeticException on
        // overflow instead of wrapping.
        return new CommandExecutionResult(
                Math.addExact(this.attempted, other.attempted()),
                Math.addExact(this.succeeded, other.succeeded()),
                Math.addExact(this.failed, other.failed()));
    }

    public boolean anySucceeded() {
        return succeeded > 0;
    }

    public boolean allDispatched() {
        // False for an empty result, because nothing was attempted.
        return attempted > 0 && failed == 0;
    }

    public boolean isPartial() {
        return succeeded > 0 && failed > 0;
    }
}
