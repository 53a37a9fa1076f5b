/*
 * Static logging helpers that send messages under one tag to android.util.Log and also pass each
 * message to logIt. Error, verbose and warning calls return the platform logger's result; debug
 * calls skip it and return 0. The throwable overloads fold the exception's message and stack into
 * the text before handing it to logIt.
 */
package com.dalnovik.wifiautoconnect;

import android.content.Context;

import java.io.File;

public class Log {

	final private static String TAG = "WiFiAutoConnect";
    private static final boolean FILELOG = false;
    private static final String DEBUG = "D";
    private static final boolean DEBUGLOG = false;
    private static final String ERROR = "E";
    private static final String VERBOSE = "V";
    private static final String WARNING = "W";

    static int d(String message) {
        logIt(DEBUG, message);

        return 0;
    }

    static int d(String message, Throwable throwable) {
        logIt(DEBUG, message, throwable);

        return 0;
    }

    static int e(String message) {
        logIt(ERROR, message);

        return android.util.Log.e(TAG, message);
    }

    static int e(String message, Throwable throwable) {
        logIt(ERROR, message, throwable);

        return android.util.Log.e(TAG, message, throwable);
    }

    static int v(String message) {
        logIt(VERBOSE, message);

        return android.util.Log.v(TAG, message);
    }

    static int v(String message, Throwable throwable) {
        logIt(VERBOSE, message, throwable);

        return android.util.Log.v(TAG, message, throwable);
    }

    static int w(String message) {
        logIt(WARNING, message);

        return android.util.Log.w(TAG, message);
    }

    static int w(String message, Throwable throwable) {
        logIt(WARNING, message, throwable);

        return android.util.Log.w(TAG, message, throwable);
    }

    static void logIt(String type, String message) {
        WiFiAutoConnectActivity.getContext();
    }

	static void logIt(String type, String message, Throwable throwable) {
		StackTraceElement[] elements = throwable.getStackTrace();
		// A null throwable message is concatenated as "null"; each stack frame then adds a line
		// "file: line: frame".
		String errMessage = "\n" + throwable.getMessage();

		for (int i = 0; i < elements.length; i++) {
			errMessage += "\n\t" + elements[i].getFileName() + ": " + elements[i].getLineNumber() + ": " + elements[i].toString();
		}
		logIt(type, message + errMessage);
	}

    /**
     * Delete the log file if it exists
     */
    static void cleanLog() {
        // The silent lookup means deletion is tried only on a file that exists.
        File logFile = Log.getLogFile(true);
        if (logFile != null) {
            logFile.delete();
        }
    }

    /**
     * Looks for logfile.log in the app's files directory. With silent true a missing file gives
     * null; with silent false the File comes back even if absent. A null context gives null either
     * way.
     */
    static File getLogFile(boolean silent) {
        Context context = WiFiAutoConnectActivity.getContext();
		File file = null;

        if (context != null) {
            file = new File(context.getFilesDir(), "logfile.log");
			if (!file.exists() && silent) {
				file = null;
			}
        }

        return file;
    }
}
