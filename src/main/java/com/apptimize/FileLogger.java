/*
 * Appends debug log records to a file in the app's files directory as pretty-printed JSON, one
 * prefixed line per JSON line, and does so only while DebugConfig.debugEnabled is set and enable()
 * has been called. init stores the app context, Android context, session and uploader and starts a
 * timer that runs FlushTask every FLUSH_TIME milliseconds. The log methods build a JSONObject and
 * pass it to writeRecord, which opens the file in append mode on first use and numbers every line.
 * flushSessionInfo writes the experiment state once and the latest fetch result on every call,
 * then flushes the uploader's queue. close logs a stack trace, disables logging and releases the
 * writer.
 */
package com.apptimize;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileLogger
	{
	static final String TAG = FileLogger.class.getSimpleName();

	/**
	 * Set by init only when debugging is enabled; writeRecord returns early while context is null,
	 * so nothing is written before init.
	 */
	private static AppContext appContext = null;
	private static Context context = null;
	private static ExperimentController session = null;
	private static EventTracker uploader = null;

	/**
	 * Checked by every log method and by writeRecord; set by enable and cleared by close.
	 */
	static boolean enabled = false;
	/**
	 * Lets flushSessionInfo write the experiment state at most once after a successful write.
	 */
	private static boolean sessionInfoSent = false;
	static long lastFlushTime = 0;


	/**
	 * The null check in init keeps a repeated init from starting a second timer.
	 */
	private static Timer timer = null;

	private static final String[] STRINGS;

	/**
	 * Decoded once at class load; the log methods pick entries by index.
	 */
	static
		{
		STRINGS = new String[]
			{
			decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
			};
		}

	// XOR-decodes a string table entry
	private static String decode(String encoded)
		{
		char[] chars = encoded.toCharArray();
		int length = chars.length;
		int position = 0;

		while (position < length)
			{
			int key;
			// The key cycles with period five by position, so position 7 uses 7 % 5 = 2, key 73;
			// XOR undoes itself, so the same routine also encodes.
			switch (position % 5)
				{
				case 0:
					key = 78;
					break;
				case 1:
					key = 81;
					break;
				case 2:
					key = 73;
					break;
				case 3:
					key = 125;
					break;
				default:
					key = 1;
					break;
				}
			chars[position] = (char) (chars[position] ^ key);
			position++;
			}

		return new String(chars).intern();
		}

	public static void init(AppContext appContext, Context androidContext, ExperimentController session, EventTracker uploader)
		{
		// Without the debug flag these fields stay null, and writeRecord then skips every write
		// because context is null.
		if (DebugConfig.debugEnabled)
			{
			FileLogger.appContext = appContext;
			FileLogger.context = androidContext;
			FileLogger.session = session;
			FileLogger.uploader = uploader;
			}

		if (DebugConfig.debugEnabled && timer == null)
			{
			timer = new Timer();

			// First run after FLUSH_TIME and then every FLUSH_TIME milliseconds.
			timer.schedule(
					new FlushTask(),
					FLUSH_TIME,
					FLUSH_TIME
					);
			}
		}

	public static void enable()
		{
		enabled = true;
		} //enable()


	public static synchronized void close()
		{
		// Logged before enabled is cleared, because logStackTrace returns early once logging is
		// disabled.
		logStackTrace(STRINGS[18]);

		enabled = false;

		if (writer != null)
			{
			try
				{
				writer.close();
				}
			catch (IOException e)
				{
				}
			finally
				{
				// Cleared even if close fails, so a later writeRecord after enable() opens a fresh
				// writer.
				writer = null;
				}
			}
		}

	public static void resetFlushTimer()
		{
		lastFlushTime = 0;
		}

	public static void flushSessionInfo()
		{
		if (!DebugConfig.debugEnabled || !enabled)
			{
			return;
			}

		Log.i(TAG, STRINGS[20]);

		if (!sessionInfoSent)
			{
			// session must have been set by init, otherwise this dereference fails.
			ExperimentState state = session.getExperimentState();

			if (state != null)
				{
				try
					{
					writeRecord(STRINGS[21], state.toJson());

					// Set only after toJson succeeds, so a JSONException leaves the state to be
					// retried on the next call.
					sessionInfoSent = true;
					}
				catch (JSONException e)
					{

					}

				}
			}

		FetchResult response = session.getFetchResult();

		if (response != null)
			{
			writeRecord(STRINGS[19], response.toJson());
			}

		uploader.getQueue().flush();

		} //flushSessionInfo()

	public static void logValue(String name, Object value)
		{
		logDetails(name, value, null, null);
		}

	public static void logDetails(String name, Object value, Object addend1, Object[] addend2)
		{
		String logValue;
		// When breakLoops is true, the loop below stops after its first element, so only index 0
		// can be recorded.
		boolean breakLoop = Log2.breakLoops;

		if (!DebugConfig.debugEnabled || !enabled)
			{
			return;
			}

		try
			{
			if (value == null)
				{
				logValue = STRINGS[15];
				}
			else
				{
				logValue = value.toString();
				}

			// A value containing either marker string is dropped without writing anything.
			if (logValue.contains(STRINGS[17]) || logValue.contains(STRINGS[16]))
				{
				return;
				}

			JSONObject json = new JSONObject().put(name, logValue);

			if (addend1 != null)
				{
				json.put("", addend1.toString());
				}

			if (addend2 != null)
				{
				// Non-null entries are stored under their index as the key, and nulls are skipped
				// without shifting, so {a, null, c} gives keys "0" and "2".
				for (int i = 0; i < addend2.length; i++)
					{
					if (addend2[i] != null)
						{
						json.put("" + i, addend2[i].toString());
						}

					if(breakLoop) {
					break;
					}

							}
						}

				writeRecord("", json);
				}
			catch (JSONException e)
				{
				// An empty object is still written on failure, so the attempt leaves a record in
				// the file.
				writeRecord("", new JSONObject());
				}

			} // logDetails()


	public static void logValueWithStack(String name, Object value)
		{
		logDetailsWithStack(name, value, null, null);
		}

	public static void logDetailsWithStack(String name, Object value, Object addend1, Object[] addend2)
		{
		String logValue;
		boolean breakLoop = Log2.breakLoops;

		if (!DebugConfig.debugEnabled || !enabled)
			{
			return;
			}

		try
			{
			if (value == null)
				{
				logValue = STRINGS[0];
				}
			else
				{
				logValue = value.toString();
				}

			if (logValue.contains(STRINGS[1]) || logValue.contains(STRINGS[3]))
				{
				return;
				}

			// The stack trace from getStackTrace includes this method's own frames.
			JSONObject json
					= new JSONObject()
					.put(name, logValue)
					.put(STRINGS[2],
						 Arrays.toString(Thread.currentThread().getStackTrace())
					);

			if (addend1 != null)
				{
				json.put("", addend1.toString());
				}

			if (addend2 != null)
				{
				for (int i = 0; i < addend2.length; i++)
					{
					if (addend2[i] != null)
						{
						json.put("" + i, addend2[i].toString());
						}

					if(breakLoop) {
					break;
					}

							}
						}

				writeRecord("", json);
				}
			catch (JSONException e)
				{
				writeRecord("", new JSONObject());
				}

			} // logDetailsWithStack()


	public static void logStackTrace(String message)
		{
		if (!DebugConfig.debugEnabled || !enabled)
			{
			return;
			}

		try
			{
			JSONObject json
					= new JSONObject()
					.put(STRINGS[23], message)
					.put(STRINGS[22],
						 Arrays.toString(Thread.currentThread().getStackTrace())
					);

			writeRecord("", json);
			}
		catch (JSONException e)
			{
			writeRecord("", new JSONObject());
			}

		} // logStackTrace

	public static void logList(String name, List<LogItem> list)
		{
		boolean breakLoop = Log2.breakLoops;

		if (!DebugConfig.debugEnabled || !enabled)
			{
			return;
			}

		try
			{
			JSONArray listJson = new JSONArray();

			// A null list throws NullPointerException, which the JSONException handler does not
			// catch.
			for (LogItem entry : list)
				{
				listJson.put(entry.toJson());

				if(breakLoop) {
				break;
				}

				}

				JSONObject json
						= new JSONObject()
						.put(STRINGS[24], name)
						.put(STRINGS[26], Arrays.toString(Thread.currentThread().getStackTrace()))
						.put(STRINGS[25], listJson);

				writeRecord("", json);
				}
			catch (JSONException e)
				{
				writeRecord("", new JSONObject());
				}

			} // logList()

	/**
	 * Opened lazily by writeRecord and shared by every record until close.
	 */
	private static OutputStreamWriter writer = null;
	/**
	 * Counts written lines across all records and is never reset, so every line gets a distinct
	 * number.
	 */
	private static int lineCount = 0;
	/**
	 * Read from the app config when the writer is opened.
	 */
	private static int sessionId = 0;

	public static synchronized void writeRecord(String type, JSONObject json)
		{
			if (!DebugConfig.debugEnabled || !enabled || context == null)
				{
				return;
				}

			String prefix = "" + type + sessionId + "" + lineCount + "";

			// FileOutputStream is opened with append set to true, so earlier log content is kept.
			if (writer == null)
				{
				try
					{
					Log2.debug(TAG, STRINGS[7] + context.getFilesDir().getAbsolutePath());
					File outputFile = new File(context.getFilesDir().getAbsolutePath(), STRINGS[13]);

					writer = new OutputStreamWriter(new FileOutputStream(outputFile, true), STRINGS[9]);

					System.out.println(STRINGS[6] + writer + STRINGS[11] + outputFile);
					sessionId = appContext.getConfig().getSessionId();
					// This re-enters writeRecord; the lock is reentrant and writer is already set,
					// so the inner record is written first and takes the lower line numbers.
					logStackTrace(STRINGS[12] + sessionId);

					}
				catch (Exception e)
					{
					// If opening fails, writer stays null, this record is dropped, and the next
					// call tries again.
					Log2.error(TAG, STRINGS[4], e);
					}

				}

			if (writer != null)
				{
				try
					{
					// Pretty-printed with an indent of 4, then split so each line can carry its
					// own prefix.
					String[] lines = json.toString(4).split(STRINGS[8]);

					for (int i = 0; i < lines.length; i++)
						{
						String fullLine = "" + type + sessionId + "" + lineCount + STRINGS[5] + lines[i];
						lineCount++;

						// A failed write of one line is ignored, and lineCount still advances, so
						// the following lines are still attempted.
						if (writer != null)
							{
							try
								{
								writer.write(fullLine + "\n");
								}
							catch (Exception e)
								{
								}

							}
						} // for

					try
						{
						// Flushed after each record so the file is current even if the process
						// ends without close.
						writer.flush();
						}
					catch (Exception e)
						{
						}

					}
				catch (JSONException e)
					{
					Log2.error(TAG, STRINGS[14] + type + STRINGS[10] + json, e);
					}

				}

			if (type.startsWith(""))
				{
				sessionInfoSent = true;
				}

			if (!type.startsWith(""))
				{
				resetFlushTimer();
				}

					} // writeRecord()

	private static final long FLUSH_TIME = (long) (1000); // every second

	} // FileLogger
