package com.priretia.rewardslite;

/** Describes how commands without an explicit amount declaration are treated during execution. */
public enum RewardScalingPolicy {
    /** Commands without an explicit amount declaration are scaled by the multiplier. */
    AUTOMATIC,
    /** Commands without an explicit amount declaration run unscaled. */
    FIXED
}
