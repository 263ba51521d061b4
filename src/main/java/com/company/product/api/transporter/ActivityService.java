/*
 * Accepts Boolean supplier activities and exposes one completion flag to callers.
 */
package com.company.product.api.transporter;

import java.util.function.Supplier;

public interface ActivityService {

    void addActivity(Supplier<Boolean> activitySupplier);

    boolean isCompleted();
}
