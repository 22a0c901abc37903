/*
 * Captures the device log into the report file on a background thread. Then, on the main thread,
 * it tells its BugReportHelper to send the report with or without the log.
 */
package com.calnorel.gusher;

import android.os.AsyncTask;
import android.util.Log;

import java.io.File;

class LogcatTask extends AsyncTask<File, Void, Boolean> {
    final BugReportHelper owner;

    LogcatTask(BugReportHelper owner) {
        this.owner = owner;
    }

    @Override
    protected Boolean doInBackground(File... reports) {
        return collectLogcat(reports);
    }

    protected Boolean collectLogcat(File... reports) {
        File reportFile = reports[0];
        // -d dumps the current log and exits, threadtime adds time and thread columns, -f writes
        // to the report file, and *:V keeps every tag at every level.
        String[] cmd = {"/system/bin/logcat", "-d", "-v", "threadtime",
                "-f", reportFile.getAbsolutePath(), "*:V"};
        // Retries once after a one-second pause. An exception from either attempt or from the
        // sleep is reported and counts as failure.
        try {
            if (runLogcat(cmd, reportFile)) {
                return true;
            } else {
                Log.w("gsh_BugReportHelper", "Error generating logcat, retrying in 1s");
                Thread.sleep(1000);
                if (runLogcat(cmd, reportFile)) {
                    return true;
                }
            }
        } catch (Exception e) {
            Log.w("gsh_BugReportHelper", "Error executing logcat command", e);
            Analytics.reportException(owner.context, e);
        }
        return false;
    }

    private boolean runLogcat(String[] cmd, File reportFile) {
        ShellCommand command = new ShellCommand(cmd);
        command.setTimeout(10000);
        command.run();
        // The file was created empty beforehand, so a nonzero length shows that logcat wrote to
        // it.
        return command.isFinished() && command.getExitCode() == 0 && reportFile.length() > 0;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        onLogcatFinished(success);
    }

    protected void onLogcatFinished(Boolean success) {
        if (!success) {
            Log.w("gsh_BugReportHelper", "Logcat generation failed");
        }
        // Runs on either outcome, so a failed capture still yields a report, only without the
        // attachment.
        owner.sendReport(success);
    }
}
