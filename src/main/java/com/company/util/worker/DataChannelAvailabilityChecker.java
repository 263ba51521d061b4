package com.company.util.worker;

import com.company.product.util.WaitUtils;

import java.util.concurrent.TimeUnit;

public interface DataChannelAvailabilityChecker {
    /**
     * Returns true unless overridden, so the wait predicate below is never satisfied and never
     * ends early.
     */
    default boolean dataChannelCanBeReachable() {
        return true;
        //stub method
    }

    // Waits for the given time, returning early once the data channel is no longer reachable
    default void sleepCheckingDataChannelAvailability(TimeUnit timeUnit, long time) {
        WaitUtils.waitForTimeUntilPredicateResultBecomesTrue(time, timeUnit, this, s -> !dataChannelCanBeReachable());
    }
}
