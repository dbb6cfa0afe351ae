/*
 * Collects static helpers for showing messages: a long toast to the user, a shared status text,
 * and error or exception output to the Android log. setStatusString stores the status text, and
 * updateStatusOnContext later writes it into the Result screen's Status view. The status is shared
 * by all callers, so setStatusString must run before updateStatusOnContext for new text to appear.
 */
package com.mivotor.util;

import android.content.Context;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.mivotor.MyGlucoHealth;
import com.mivotor.R;
import com.mivotor.ui.Result;

/**
 * Static logging and status helpers; every log uses the tag MyGlucoHealth.TAG, and only debug()
 * ignores MyGlucoHealth.LOGGING_ON.
 */
public class Logger {

    /**
     * Starts null; a null status shows as empty text in the view and is not logged.
     */
    private static String statusString = null;

    public static void notifyUser(Context c, String message) {

        Toast.makeText(c, message, Toast.LENGTH_LONG).show();
    }

    /**
     * A null screen only logs an error; the stored status stays unchanged for a later call.
     */
    public static void updateStatusOnContext(Result context) {

        if (null == context) {
            if (MyGlucoHealth.LOGGING_ON)
                Log.e(MyGlucoHealth.TAG, "Result screen is not registered");
        } else {
            TextView statusView = (TextView)context.findViewById(R.id.Status) ;
            statusView.setText(statusString == null ? "" : statusString);
            if (MyGlucoHealth.LOGGING_ON && null != statusString)
                Log.e(MyGlucoHealth.TAG, statusString);
        }
    }

    public static void setStatusString(String status) {
        statusString = status;
    }

    public static String getStatusString() {
        return statusString;
    }


    public static void debug(String log) {
        if (null != log)
            Log.d(MyGlucoHealth.TAG, log);
    }

    public static void error(String log) {
        if (null != log && MyGlucoHealth.LOGGING_ON)
            Log.e(MyGlucoHealth.TAG, log);
    }

    /**
     * Logs the message, falling back to the localized message when it is null, then logs each
     * stack frame on its own line as class.method (file:line).
     */
    public static void printException(Exception exception) {
        if (null != exception && MyGlucoHealth.LOGGING_ON) {
            if (null != exception.getMessage())
                Log.e(MyGlucoHealth.TAG, exception.getMessage());
            else if (null != exception.getLocalizedMessage())
                Log.e(MyGlucoHealth.TAG, exception.getLocalizedMessage());

            StackTraceElement[] elements = exception.getStackTrace();
            for (int i = 0; i < elements.length; i++) {
                StackTraceElement element = elements[i];
                Log.e(MyGlucoHealth.TAG, element.getClassName() + "." + element.getMethodName() + " (" + element.getFileName() + ":" + element.getLineNumber() + ")");
            }
        }
    }

}
