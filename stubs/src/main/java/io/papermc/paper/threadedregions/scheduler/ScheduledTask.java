// Stand-in for the Folia region schedulers of the Paper API: only what SKLifesteal calls.
package io.papermc.paper.threadedregions.scheduler;

public interface ScheduledTask {
    CancelledState cancel();

    enum CancelledState {
        CANCELLED_BY_CALLER, ALREADY_EXECUTED
    }
}
