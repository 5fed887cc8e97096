/*
 * Logs an uncaught exception's stack trace under the tag CRASH, starts MainActivity in a new
 * cleared task with the boolean extra "crash" set, finishes the given activity and kills its own
 * process.
 */
package com.example.forthupdater;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

public class MyExceptionHandler implements Thread.UncaughtExceptionHandler {

    private final Activity activity;

    public MyExceptionHandler(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Log.v("CRASH", Log.getStackTraceString(ex));
        Intent intent = new Intent(activity, MainActivity.class);
        intent.putExtra("crash", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
        activity.finish();
        // The restart intent is sent before this call, because nothing runs after the process is
        // killed.
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
