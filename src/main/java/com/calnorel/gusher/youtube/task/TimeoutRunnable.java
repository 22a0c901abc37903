/*
 * Posted with a delay by BaseTask; when it fires, it cancels the task with interrupt only if the
 * task is still running, and leaves pending or finished tasks alone.
 */
package com.calnorel.gusher.youtube.task;

import android.os.AsyncTask;
import android.util.Log;

class TimeoutRunnable implements Runnable {

    final BaseTask task;

    TimeoutRunnable(BaseTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        Log.i(task.taskName, "Timeout handler, getStatus() = " + task.getStatus());
        if (task.getStatus() == AsyncTask.Status.RUNNING) {
            task.cancel(true);
            Log.i(task.taskName, "cancel");
        }
    }
}
