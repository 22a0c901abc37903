/*
 * The caller sets a timeout, calls run on a thread that may block, and then reads isFinished and
 * getExitCode. Each run resets both results. The process's error output is merged into its
 * standard output.
 */
package com.calnorel.gusher;

import android.util.Log;

import java.io.IOException;

/**
 * Runs one process (e.g. logcat writing into a file) and waits for it up to the timeout. A process
 * still running at the timeout is destroyed and counts as not finished.
 */
class ShellCommand {
    private final String[] command;
    private long timeoutMs;
    private boolean finished;
    private int exitCode = -1;

    ShellCommand(String[] command) {
        this.command = command;
    }

    /**
     * Zero or less waits without limit.
     */
    void setTimeout(long timeoutMs) {
        this.timeoutMs = timeoutMs;
    }

    void run() {
        // Reset first, so a failed start or a timeout reports not finished with -1, even after an
        // earlier successful run.
        finished = false;
        exitCode = -1;
        Process process;
        try {
            process = new ProcessBuilder(command).redirectErrorStream(true).start();
        } catch (IOException e) {
            Log.w("gsh_ShellCommand", "Can't start " + command[0], e);
            return;
        }
        // Only consulted when timeoutMs is positive; for example, 2000 sets the deadline two
        // seconds after the start.
        long deadline = System.currentTimeMillis() + timeoutMs;
        try {
            while (true) {
                try {
                    // exitValue throws IllegalThreadStateException while the process runs, so the
                    // loop polls every 50 ms instead of blocking.
                    exitCode = process.exitValue();
                    finished = true;
                    return;
                } catch (IllegalThreadStateException stillRunning) {
                    if (timeoutMs > 0 && System.currentTimeMillis() >= deadline) {
                        Log.w("gsh_ShellCommand", command[0] + " timed out after " + timeoutMs + " ms");
                        process.destroy();
                        return;
                    }
                    Thread.sleep(50);
                }
            }
        } catch (InterruptedException e) {
            // An interrupt while sleeping kills the process and restores the interrupt flag for
            // the caller; finished stays false.
            process.destroy();
            Thread.currentThread().interrupt();
        }
    }

    boolean isFinished() {
        return finished;
    }

    /**
     * -1 until the process has finished.
     */
    int getExitCode() {
        return exitCode;
    }
}
