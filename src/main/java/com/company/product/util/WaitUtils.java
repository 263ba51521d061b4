/*
 * Blocks the calling thread until a predicate applied to one fixed value holds or a deadline
 * passes, and returns the last result. Each test runs on a private single-thread executor so that
 * one test can be cut off by a timeout. Between failing tests the caller sleeps one second. An
 * interrupt, a predicate exception or a test that outlasts the timeout ends the wait with false,
 * and the executor is shut down on every exit.
 */
package com.company.product.util;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Predicate;

public final class WaitUtils {

    /**
     * Pause between unsuccessful tests, one second, in nanoseconds for the sleep call.
     */
    private static final long DEFAULT_NANO_SEC_WAIT_FOR_TRUE_SLEEPING_TIMEOUT = TimeUnit.SECONDS.toNanos(1);

    public static <T> boolean waitForTimeUntilPredicateResultBecomesTrue(long timeout,
                                                                         TimeUnit timeUnit,
                                                                         T predicateResultSupplier,
                                                                         Predicate<T> predicate) {

        return waitForTimeUntilPredicateResultBecomesTrue(timeout, timeUnit,
                predicateResultSupplier, predicate, DEFAULT_NANO_SEC_WAIT_FOR_TRUE_SLEEPING_TIMEOUT);
    }

    private static <T> boolean waitForTimeUntilPredicateResultBecomesTrue(long timeout,
                                                                          TimeUnit timeUnit,
                                                                          T predicateResultSupplier,
                                                                          Predicate<T> predicate,
                                                                          long nanoSecSleepTimeout) {

        boolean conditionTestResult;
        ExecutorService executorService = Executors.newFixedThreadPool(1,
                r -> new Thread(r, "WaitUtilsThread-" + timeout));
        try {
            // The deadline is fixed once on the monotonic nanoTime clock, so every test and every
            // sleep counts against the same total.
            final long nanoSecStopTime = System.nanoTime() + TimeUnit.NANOSECONDS.convert(timeout, timeUnit);
            do {
                // The same object goes to the predicate on every round, so a changing condition
                // must be visible through that object's state.
                FutureTask<Boolean> futureTask = new FutureTask<>(() -> predicate.test(predicateResultSupplier));
                executorService.submit(futureTask);

                try {
                    // A single test may use up the whole timeout; exceeding it cancels the task
                    // with interruption and the wait reports false.
                    conditionTestResult = futureTask.get(timeout, timeUnit);
                } catch (InterruptedException | ExecutionException | TimeoutException e) {
                    futureTask.cancel(true);
                    return false;
                }

                // Sleeps only after a false result while time remains; with a 5 second timeout and
                // a predicate that turns true on its third test, the tests run at about 0, 1 and 2
                // seconds.
                if (!conditionTestResult && System.nanoTime() < nanoSecStopTime) {
                    try {
                        TimeUnit.NANOSECONDS.sleep(nanoSecSleepTimeout);
                    } catch (InterruptedException e) {
                        return false;
                    }
                }
            } while (!conditionTestResult && System.nanoTime() < nanoSecStopTime);
            return conditionTestResult;
        } finally {
            // shutdownNow also interrupts a test still running when the method returns early.
            executorService.shutdownNow();
        }
    }
}
