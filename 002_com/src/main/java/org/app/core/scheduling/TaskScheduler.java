/*
 * Declares two scheduling calls, one taking a Runnable with strings and one taking a Job.
 */
package org.app.core.scheduling;

import org.app.core.job.Job;

public interface TaskScheduler {
    void scheduleAll(Iterable<String> sendTo, Runnable task);
    void schedule(Job job);
}
