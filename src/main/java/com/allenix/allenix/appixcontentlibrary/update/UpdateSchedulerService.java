/*
 * JobService that runs an UpdateTask for each scheduled job and reports completion through
 * jobFinished when the task ends.
 */
package com.allenix.allenix.appixcontentlibrary.update;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.util.Log;

public class UpdateSchedulerService extends JobService {

    private UpdateTask updateTask;

    @Override
    public boolean onStartJob(final JobParameters params) {
        Log.e("On", "START JOB");
        updateTask = new UpdateTask(this) {
            @Override
            protected void onPostExecute(Boolean success) {
                // A failed result asks the scheduler to retry the job.
                jobFinished(params, !success);
            }
        };
        updateTask.execute();
        // Returning true keeps the job open until jobFinished is called from onPostExecute.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        // Returning true asks for the stopped job to be rescheduled.
        updateTask.cancel(true);
        return true;
    }

}
