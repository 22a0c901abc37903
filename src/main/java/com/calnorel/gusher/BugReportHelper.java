/*
 * Builds a bug report. The constructor creates an empty timestamped file in a logcat folder under
 * the cache directory and starts a LogcatTask to fill it. When the task ends it calls sendReport,
 * which opens an email chooser with app and device details, attaching the file through a
 * FileProvider only if the log was captured.
 */
package com.calnorel.gusher;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class BugReportHelper {
    Context context;
    private File reportFile;

    public BugReportHelper(Context context) {
        this.context = context;
        File logDir = new File(context.getCacheDir(), "logcat");
        //noinspection ResultOfMethodCallIgnored
        logDir.mkdirs();
        reportFile = new File(logDir, "logcat" + System.currentTimeMillis() + ".txt");
        // Opening and closing a stream creates the file before logcat writes to it. If that fails,
        // no task starts and no report is sent.
        try {
            OutputStream outStream = new FileOutputStream(reportFile);
            outStream.close();
        } catch (IOException e) {
            Log.e("gsh_BugReportHelper", "Can't create report file at: " + reportFile.getAbsolutePath(), e);
            Analytics.reportException(context, e);
            return;
        }
        LogcatTask task = new LogcatTask(this);
        task.execute(reportFile);
    }

    final void sendReport(boolean includeLog) {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("message/rfc822");
        sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {"bugreports@app.example"});
        String appVersion = AppUtils.getAppVersion(context);
        // The subject joins the app label, version, manufacturer, model, device name and OS
        // release.
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, context.getApplicationInfo().loadLabel(context.getPackageManager()) +
                " " + appVersion +
                " - " + Build.MANUFACTURER +
                " " + Build.MODEL +
                " - " + Build.DEVICE +
                " - " + Build.VERSION.RELEASE);

        String body = context.getString(R.string.bug_report_text);
        if (includeLog) {
            body += " " + context.getString(R.string.bug_report_text_log);
            // The authority is the package name plus ".fileprovider" and must match a FileProvider
            // the app declares, or getUriForFile throws.
            Uri contentUri = FileProvider.getUriForFile(
                    context,
                    context.getPackageName() + ".fileprovider",
                    reportFile);
            sendIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
        }
        sendIntent.putExtra(Intent.EXTRA_TEXT, body);
        Intent choose = Intent.createChooser(sendIntent, context.getString(R.string.bug_report_chooser));
        // Needed because the stored context may not be an activity.
        choose.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(choose);
    }
}
