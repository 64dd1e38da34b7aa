/*
 * Job entry point that runs the pending notification test on start and returns false to mark the
 * work finished. Failures and system stops only record a status and are never retried.
 */
package app.ixvovia.next;

import android.app.job.JobParameters;
import android.app.job.JobService;

public class NotificationTestJob extends JobService {
    @Override public boolean onStartJob(JobParameters parameters) {
        try { NotificationTest.run(this); return false; }
        catch (RuntimeException error) { NotificationTest.status(this, "Background test failed: " + error.getClass().getSimpleName()); return false; }
    }
    @Override public boolean onStopJob(JobParameters parameters) { NotificationTest.status(this, "Android stopped test; no automatic retry"); return false; }
}
