/*
 * Sends debug messages to logcat, to a log file, or to both, with the file written through the
 * java.util.logging root logger. setContext should come first: it turns console output on for
 * debuggable apps and gives the context that the file path and preference logging rely on. d
 * formats the message and takes the caller's class, method and line from the stack, writes to
 * logcat, and opens the file handler lazily through checkFileLogging, which appends one
 * TextFormatter line per record. Turning file logging on writes device info, and turning
 * preference logging on dumps all preferences and then logs each change through PrefListener. All
 * state lives in static fields shared by every caller.
 */
package ua.norlero.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class ALog {

	/**
	 * Root logger (empty name); the file handler is attached here, so records from d reach the
	 * file.
	 */
	private static final Logger mLogger = Logger.getLogger("");
	/**
	 * Opened lazily by checkFileLogging and cleared by closeLogFile; null means no file is open.
	 */
	private static FileHandler mFileHandler;
	private static PrefListener mPrefListener;
	// Log filename
	private static String mFileName;
	private static Context mContext;

	/**
	 * Set in setContext from whether the app is debuggable.
	 */
	private static boolean mIsLogToConsole; // default false
	private static boolean mIsLogToFile; // default false
	private static boolean mIsPreferencesLogging; // default false

	/**
	 * Index of the caller's frame in getStackTrace(). When d is called from inside ALog
	 * (logAllPreferences, logSystemInfo), that frame is the ALog method itself.
	 */
	private static final int traceDepth = 3;
	static {
		// Remove default console handler
		mLogger.removeHandler(mLogger.getHandlers()[0]);
	}

	/**
	 * Set app context for logging engine
	 */
	public static void setContext(Context context) {
		mContext = context;
		mIsLogToConsole = Util.isDebuggable(mContext);
	}

	public static void setLogFileName(String fileName) {
		mFileName = fileName;
	}

	public static void setLogToFile(boolean logToFile) {
		if (mIsLogToFile != logToFile) {
			if (!logToFile) {
				closeLogFile();
			}
			// The flag must be set before logSystemInfo, whose d call then opens the file through
			// checkFileLogging.
			mIsLogToFile = logToFile;
			if (mIsLogToFile) {
				logSystemInfo();
			}
		}
	}

	public static void setPreferencesLogging(boolean value) {
		if (mIsPreferencesLogging != value) {
			// Needs mContext from setContext.
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(mContext);
			if (!value && (mPrefListener != null)) {
				prefs.unregisterOnSharedPreferenceChangeListener(mPrefListener);
				mPrefListener = null;
			}
			if (value) {
				mPrefListener = new PrefListener();
				prefs.registerOnSharedPreferenceChangeListener(mPrefListener);
				// The listener is registered before the dump, so later changes are logged one by
				// one.
				logAllPreferences(prefs);
			}
			mIsPreferencesLogging = value;
		}
	}

	public static String getFullLogFileName() {
		// Builds the app's external files directory plus separator plus mFileName, e.g. mFileName
		// "log.txt" gives ".../files/log.txt"; returns null when storage is not mounted or no
		// context is set.
		return isExternalStorageOk() && (mContext != null) ? new StringBuilder(
				mContext.getExternalFilesDir(null).getAbsolutePath()).append(
				File.separator).append(mFileName).toString() : null;
	}

	public static boolean deleteLogFile() {
		// The handler is closed before the delete; with file logging still on, the next d call
		// reopens a new file because mFileHandler is null again.
		closeLogFile();
		String fileName = getFullLogFileName();
		boolean result = false;
		if (fileName != null) {
			File f = new File(fileName);
			result = f.delete();
		}
		return result;
	}

	public static void d(String msg, Object... args) {
		if (mIsLogToConsole || mIsLogToFile) {
			// Formatting only when args are given lets a lone message contain '%' without being
			// parsed.
			if (args.length > 0) {
				msg = String.format(msg, args);
			}
			StackTraceElement trace = Thread.currentThread().getStackTrace()[traceDepth];
			String cname = simpleClassName(trace.getClassName());
			String method = trace.getMethodName();

			if (mIsLogToConsole) {
				String tag = new StringBuilder(cname).append(".").append(
						method).append(" [").append(trace.getLineNumber())
						.append("]").toString();
				Log.d(tag, msg);
			}
			if (checkFileLogging()) {
				// The level is reset on each message, so records are dropped while storage is
				// unmounted but the handler stays open.
				if (isExternalStorageOk()) {
					mFileHandler.setLevel(Level.ALL);
				} else {
					mFileHandler.setLevel(Level.OFF);
				}
				// FINE is below the default INFO level, so this record passes only because
				// checkFileLogging sets the logger to ALL.
				mLogger.logp(Level.FINE, cname, method, msg);
			}
		}
	}

	public static boolean checkFileLogging() {
		// Opens a handler only when none exists and every precondition holds; otherwise it returns
		// whether one is already open, and a failed attempt is retried on the next d call.
		if ((mFileHandler == null) && mIsLogToFile && (mFileName != null)
				&& (mContext != null) && isExternalStorageOk()) {
			try {
				// Appends to an existing file instead of truncating it.
				mFileHandler = new FileHandler(getFullLogFileName(), true);
				mFileHandler.setFormatter(new TextFormatter());
			} catch (Exception e) {
				mFileHandler = null;
				// Not through d, which would call back here and retry the open without end
				if (mIsLogToConsole) {
					Log.d("ALog.checkFileLogging", String.valueOf(e.getMessage()));
				}
			}
			mLogger.setLevel(Level.ALL);
			if (mFileHandler != null) {
				mLogger.addHandler(mFileHandler);
			}
		}
		return (mFileHandler != null);
	}

	// PRIVATE //
	private static void closeLogFile() {
		if (mFileHandler != null) {
			// Detaching before closing keeps later records away from the closed handler.
			mLogger.removeHandler(mFileHandler);
			mFileHandler.close();
			mFileHandler = null;
		}
	}

	private static boolean isExternalStorageOk() {
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}

	private static String simpleClassName(String aFullClassName) {
		// "com.a.Main" gives "Main"; a name with no dot stays whole, since lastIndexOf returns -1.
		return aFullClassName.substring(aFullClassName.lastIndexOf('.') + 1);
	}

	private static void logAllPreferences(SharedPreferences prefs) {
		StringBuilder sb = new StringBuilder();
		@SuppressWarnings("unchecked")
		Map<String, Object> allPrefs = (Map<String, Object>) prefs.getAll();
		// Sort by key (ascending)
		List<String> keys = new ArrayList<String>(allPrefs.keySet());
		// Sorted keys give the same order in every dump.
		Collections.sort(keys);
		sb.append("Current preferences:");
		for (String key : keys) {
			sb.append(String.format(Locale.US, "\n    %s = %s", key, allPrefs
					.get(key).toString()));
		}
		ALog.d(sb.toString());
	}

	private static void logSystemInfo() {
		ALog.d("***\nDevice info: %s (%s) by %s, Android %s (API level %d)",
				Build.MODEL, Build.HARDWARE, Build.MANUFACTURER,
				Build.VERSION.RELEASE, Build.VERSION.SDK_INT);
	}

	// Classes
	private static class PrefListener implements
			SharedPreferences.OnSharedPreferenceChangeListener {
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
				String key) {
			@SuppressWarnings("unchecked")
			Map<String, Object> allPrefs = (Map<String, Object>) sharedPreferences
					.getAll();
			// A removed preference has no value any more
			ALog.d("Preference is changed: %s = %s", key, String.valueOf(allPrefs.get(key)));
		}
	}

	/**
	 * Format a LogRecord as:
	 * 
	 * <pre>
	 *     date      threadId     class     method    message
	 * </pre>
	 */
	private static class TextFormatter extends Formatter {
		/**
		 * Format the given log record and return the formatted string.
		 * 
		 * @param r the log record to be formatted.
		 * @return a formatted log record
		 */
		@Override
		public String format(LogRecord r) {
			StringBuilder buf = new StringBuilder();
			// Date time
			buf.append(DateFormat.format("dd.MM.y kk:mm:ss", r.getMillis()));
			// Thread ID
			buf.append("\t");
			buf.append(r.getThreadID());
			// Class name
			buf.append("\t");
			buf.append(r.getSourceClassName());
			// Method name
			buf.append("\t");
			buf.append(r.getSourceMethodName());
			// Message
			buf.append("\t");
			buf.append(formatMessage(r));
			// Line feed
			buf.append("\n");
			return buf.toString();
		}
	}
}
