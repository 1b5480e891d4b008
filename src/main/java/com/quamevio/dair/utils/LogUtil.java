/*
 * Logs at five levels, each with four overloads that all pass into its three-argument form with
 * TAG and a null Throwable as defaults. A per-level static switch gates logcat. The separate
 * allowF switch appends the same text to a file on external storage. These switches are public and
 * mutable, and every caller in the process shares them.
 */
package com.quamevio.dair.utils;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogUtil {
    private static final String TAG = "DAir";
    //做日志开关
    public static boolean allowD = true;
    public static boolean allowE = true;
    public static boolean allowI = true;
    public static boolean allowV = true;
    public static boolean allowW = true;
    /**
     * The file switch does not depend on the level switches. A message whose level is off for
     * logcat still goes to the file while allowF is true.
     */
    public static boolean allowF = true;
    /**
     * Each level below follows the same pattern: logcat if its switch is on, then the file if
     * allowF is on.
     */
    public static void writeVerbose(String msg) {
        writeVerbose(msg, null, TAG);
    }

    public static void writeVerbose(String msg, String tag) {
        writeVerbose(msg, null, tag);
    }

    public static void writeVerbose(String msg, Throwable tr) {
        writeVerbose(msg, tr, TAG);
    }

    public static void writeVerbose(String msg, Throwable tr, String tag) {
        if (allowV) {
            Log.v(tag, msg, tr);
        }
        if (allowF) {
            writeToFile(msg, tr);
        }
    }

    public static void writeDebug(String msg) {
        writeDebug(msg, null, TAG);
    }

    public static void writeDebug(String msg, String tag) {
        writeDebug(msg, null, tag);
    }
    public static void writeDebug(String msg, Throwable tr) {
        writeDebug(msg, tr, TAG);
    }

    public static void writeDebug(String msg, Throwable tr, String tag) {
        if (allowD) {
            Log.d(tag, msg, tr);
        }
        if (allowF) {
            writeToFile(msg, tr);
        }
    }

    public static void writeInfo(String msg) {
        writeInfo(msg, null, TAG);
    }

    public static void writeInfo(String msg, String tag) {
        writeInfo(msg, null, tag);
    }

    public static void writeInfo(String msg, Throwable tr) {
        writeInfo(msg, tr, TAG);
    }

    public static void writeInfo(String msg, Throwable tr, String tag) {
        if (allowI) {
            Log.i(tag, msg, tr);
        }
        if (allowF) {
            writeToFile(msg, tr);
        }
    }

    public static void writeWarn(String msg) {
        writeWarn(msg, null, TAG);
    }

    public static void writeWarn(String msg, String tag) {
        writeWarn(msg, null, tag);
    }

    public static void writeWarn(String msg, Throwable tr) {
        writeWarn(msg, tr, TAG);
    }
    public static void writeWarn(String msg, Throwable tr, String tag) {
        if (allowW) {
            Log.w(tag, msg, tr);
        }
        if (allowF) {
            writeToFile(msg, tr);
        }
    }

    public static void writeError(String msg) {
        writeError(msg, null, TAG);
    }

    public static void writeError(String msg, String tag) {
        writeError(msg, null, tag);
    }

    public static void writeError(String msg, Throwable tr) {
        writeError(msg, tr, TAG);
    }

    public static void writeError(String msg, Throwable tr, String tag) {
        if (allowE) {
            Log.e(tag, msg, tr);
        }
        if (allowF) {
            writeToFile(msg, tr);
        }
    }

    /**
     * The stack trace is appended right after the message, with no separator. "fail" with an
     * exception becomes "failjava.lang…" on one entry.
     */
    private static void writeToFile(String msg, Throwable tr) {
        String log = msg;
        if (tr != null) {
            log += Log.getStackTraceString(tr);
        }

        writeToFile(log);
    }

    /**
     * Nothing is written unless external storage reports MEDIA_MOUNTED. The folder and file are
     * created on demand. Any exception is swallowed, so a failed write drops that entry without
     * reaching the caller.
     */
    private static void writeToFile(String log) {
        try {
            String stateExternalStorage = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(stateExternalStorage)) {
                File folder = new File(Environment.getExternalStorageDirectory() + "/AromaLamp/");
                if (!folder.exists()) {
                    folder.mkdirs();
                }

                File file = new File(Environment.getExternalStorageDirectory() + "/AromaLamp/AromaLamp.log");
                if (!file.exists()) {
                    file.createNewFile();
                }

                // Opened in append mode and closed by try-with-resources after each entry, so
                // every log call reopens the file.
                try (FileOutputStream outputStream = new FileOutputStream(file, true)) {
                    Date curDate = new Date(System.currentTimeMillis());
                    // Each entry becomes "[yyyy-MM-dd HH:mm:ss] ", then the text, then CRLF, with
                    // the time in the default time zone.
                    SimpleDateFormat sDateFormat = new SimpleDateFormat("[yyyy-MM-dd HH:mm:ss] ");
                    String strDate = sDateFormat.format(curDate);
                    outputStream.write(strDate.getBytes());
                    outputStream.write(log.getBytes());
                    outputStream.write("\r\n".getBytes());
                    outputStream.flush();
                }
            }
        } catch (FileNotFoundException e) {

        } catch (Exception e) {

        }
    }

}
