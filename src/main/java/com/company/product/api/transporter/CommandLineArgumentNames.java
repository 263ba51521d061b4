/*
 * Lists the configuration argument keys as enum constants, each carrying its dotted key string,
 * which getValue returns unchanged; they cover skipping of zero-size job items, hiding of
 * skipped-item notifications, thread limits, session pool size and JVM idle timeout.
 */
package com.company.product.api.transporter;

public class CommandLineArgumentNames {

    public enum ARGUMENT_NAME {

        JOB_SKIP_ZERO_SIZE("job.skip.zero.size"),
        JOB_SKIPPED_ITEMS_HIDE_NOTIFICATIONS("job.skipped.items.hide.notifications"),

        JOB_HANDLER_MAX_THREAD_NUMBER("job.handler.threadMaxNumber"),
        SERVICE_HANDLER_MAX_THREAD_NUMBER("service.handler.threadMaxNumber"),

        SESSION_FACTORY_THREAD_POOL_SIZE("session.factory.thread.pool.size"),
        JVM_IDLE_TIMEOUT("jvm.idle.timeout");



        private final String value;

        ARGUMENT_NAME(String value) {
            this.value = value;
        }

        public String getValue() {
            return this.value;
        }
    }
}
