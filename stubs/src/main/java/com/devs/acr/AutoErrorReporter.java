/*
 * Small stand-in for com.devs.acr.AutoErrorReporter (Auto Crash Report), written from this app's
 * calls. An uncaught exception's report is kept in a file of the app's files dir before the
 * previous handler runs; the next start() offers that report by e-mail and deletes the file.
 */
package com.devs.acr;

import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

public class AutoErrorReporter implements Thread.UncaughtExceptionHandler {

    private static final String TAG = "AutoErrorReporter";
    private static final String REPORT_FILE = "crash_report.txt";

    private static AutoErrorReporter sInstance;

    private final Application mApplication;
    private String[] mEmailAddresses = new String[0];
    private String mEmailSubject = "";
    private Thread.UncaughtExceptionHandler mPreviousHandler;

    private AutoErrorReporter(Application application) {
        mApplication = application;
    }

    /**
     * The one reporter of this application.
     */
    public static AutoErrorReporter get(Application application) {
        if (sInstance == null || sInstance.mApplication != application) {
            sInstance = new AutoErrorReporter(application);
        }
        return sInstance;
    }

    public AutoErrorReporter setEmailAddresses(String... emailAddresses) {
        mEmailAddresses = emailAddresses;
        return this;
    }

    public AutoErrorReporter setEmailSubject(String emailSubject) {
        mEmailSubject = emailSubject;
        return this;
    }

    /**
     * Becomes the default uncaught-exception handler (chaining to the one before it, never to
     * another reporter), then offers a report kept from an earlier crash.
     */
    public void start() {
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        mPreviousHandler = previous instanceof AutoErrorReporter
                ? ((AutoErrorReporter) previous).mPreviousHandler : previous;
        Thread.setDefaultUncaughtExceptionHandler(this);
        sendKeptReport();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        try {
            PrintWriter writer = new PrintWriter(new FileWriter(getReportFile()));
            writer.println("Date: " + new Date());
            writer.println("Package: " + mApplication.getPackageName());
            writer.println("Android: " + Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")");
            writer.println("Device: " + Build.MANUFACTURER + " " + Build.MODEL);
            writer.println("Thread: " + thread.getName());
            writer.println();
            throwable.printStackTrace(writer);
            writer.close();
        } catch (IOException e) {
            Log.e(TAG, "Cannot keep the crash report", e);
        }
        if (mPreviousHandler != null) {
            mPreviousHandler.uncaughtException(thread, throwable);
        }
    }

    private File getReportFile() {
        return new File(mApplication.getFilesDir(), REPORT_FILE);
    }

    /**
     * Opens an e-mail chooser carrying the kept report, then deletes it.
     */
    private void sendKeptReport() {
        File file = getReportFile();
        if (!file.exists()) {
            return;
        }
        try {
            byte[] bytes = new byte[(int) file.length()];
            DataInputStream in = new DataInputStream(new FileInputStream(file));
            try {
                in.readFully(bytes);
            } finally {
                in.close();
            }

            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("message/rfc822");
            send.putExtra(Intent.EXTRA_EMAIL, mEmailAddresses);
            send.putExtra(Intent.EXTRA_SUBJECT, mEmailSubject);
            send.putExtra(Intent.EXTRA_TEXT, new String(bytes, "UTF-8"));
            Intent chooser = Intent.createChooser(send, mEmailSubject);
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mApplication.startActivity(chooser);
        } catch (IOException | ActivityNotFoundException e) {
            Log.e(TAG, "Cannot send the crash report", e);
        }
        file.delete();
    }
}
