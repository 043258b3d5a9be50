/*
 * Sends debug, info, warning and error messages to the Android log and records each one in a
 * shared in-memory history. The tag is prefixed with the calling thread id and the current time.
 * Each history line starts with a level letter. The list holds up to 200 lines, and the oldest is
 * dropped first. A throwable is stored as its printed stack trace, followed by one more line for
 * each cause in its chain. copyHistory writes a version header and then those lines.
 */
package com.belsalin.home;

import android.util.Log;
import android.view.MotionEvent;

import dalvik.system.VMRuntime;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.LinkedList;

/**
 * Wraps Log and keeps the most recent lines in memory so they can be copied out later.
 */
public class Slog {
    private static final boolean logMotionEvents = true;
    /**
     * Builds a prefix such as "SH:12/<millis>:" from the thread id and epoch milliseconds, so
     * interleaved lines from several threads can be told apart.
     */
    public static String prefix() {
        String thread = "SH:" + Thread.currentThread().getId();
        String time = "/" + System.currentTimeMillis() + ":";
        return thread + time;
	}

    /**
     * Logs only the action code and coordinates of the event; for example, action 2 at (10.0,
     * 20.0) gives "EV:2;10.0,20.0".
     */
    public static void d(String tag, MotionEvent ev) {
        String nt = "EV:" + ev.getAction();
        String xy = ";" + ev.getX() + "," + ev.getY();
        d(tag, nt + xy);
    }
	
	public static void d(String tag, String message) {
		tag = prefix() + tag;
		Log.d(tag, message);
		post('d', tag, message);
	}

	public static void i(String tag, String message) {
		tag = prefix() + tag;
		Log.i(tag, message);
        post('i', tag, message);
	}

	public static void e(String tag, String message) {
		tag = prefix() + tag;
		Log.e(tag, message);
        post('e', tag, message);
	}

	public static void w(String tag, String message) {
		tag = prefix() + tag;
		Log.w(tag, message);
        post('w', tag, message);
	}

	public static void e(String tag, String message, Throwable e) {
		tag = prefix() + tag;
		Log.e(tag, message);
        post('e', tag, message);
		e.printStackTrace();
		post('e', tag, e);
	}

	/**
	 * Stores the whole printed trace under the message, then recurses into the cause; the t1 != t
	 * check stops a throwable that names itself as its cause from looping forever.
	 */
	private static void post(char level, String m, Throwable t) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		t.printStackTrace(pw);
		post('e', m + " exception " + t.getClass().getName(), sw.toString());
		Throwable t1 = t.getCause();
		if (t1 != null && t1 != t) {
			post(level, m + " exception caused by", t1);
		}
	}

    private static void post(char level, String m, String b) {
        String s = level + ":" + m + " " + b;
        post(s);
    }

    private final static LinkedList<String> lines = new LinkedList<String>();
    private final static int MAXLINES = 200;
    /**
     * Synchronized because both the UI thread and SmartGridView's loader thread log here. Removing
     * the head before adding keeps the list at no more than MAXLINES.
     */
    private synchronized static void post(String line) {
        if (lines.size() >= MAXLINES) {
            lines.removeFirst();
        }
        lines.add(line);
	}

    /**
     * Holds the same lock as post, so no line can be added while the history is being copied.
     */
    public synchronized static void copyHistory(StringBuffer copyTo)
    {
        copyTo.append("Version:" + Util.VERSION + "\n");
        for (String l : lines) {
            copyTo.append(l);
            copyTo.append('\n');
        }
    }

    public synchronized static void logMemory() {
       long eba = VMRuntime.getRuntime().getExternalBytesAllocated();
       long mhs = VMRuntime.getRuntime().getMinimumHeapSize();
       float thu = VMRuntime.getRuntime().getTargetHeapUtilization();
       String s = "eba=" + eba + ";mhs=" + mhs + ";thu=" + thu;
       d("logMemory", s);
    }
}
