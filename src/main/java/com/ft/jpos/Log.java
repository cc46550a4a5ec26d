/*
 * Process-wide log held in static fields. initLog opens or reopens the file in append mode with
 * auto-flush and sets the threshold. warning, info and debug all pass through write, which drops a
 * message whose level number is above the threshold. Before initLog, or after it failed, out is
 * null and every message is dropped. All access to out is synchronized on the class, so lines from
 * several threads do not interleave.
 */
package com.ft.jpos;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * @brief The service log.
 * 
 * Writes to the file named by LogFile the messages up to LogLevel:
 * 1 warnings, 2 information, 3 debug. Nothing is written before initLog.
 */
public class Log
{
	public static final int WARNING	=	1;
	public static final int INFO	=	2;
	public static final int DEBUG	=	3;

	private static PrintWriter out	=	null;
	private static int level		=	0;

	/**
	 * Opens the log file, appending to it.
	 */
	public static synchronized void initLog(String logFile, int logLevel)
	{
		// Calling initLog again closes the previous writer first, so its file handle is not left
		// open.
		if (out != null)
			out.close();
		try {
			// The second true turns on auto-flush at each println, so every line reaches the file
			// as soon as it is written.
			out = new PrintWriter(new FileWriter(logFile, true), true);
			level = logLevel;
		} catch (IOException e) {
			// The old writer is already closed, so on failure logging stops entirely rather than
			// going back to the previous file.
			out = null;
			System.err.println("Cannot open log file " + logFile + ": " + e);
		}
	}

	private static synchronized void write(int msgLevel, String tag, String msg)
	{
		// With level 2, warnings (1) and info (2) are written and debug (3) is dropped; level 0
		// drops everything.
		if (out != null && msgLevel <= level)
			out.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " " + tag + " " + msg);
	}

	public static void warning(String msg)
	{
		write(WARNING, "WARNING", msg);
	}

	public static void info(String msg)
	{
		write(INFO, "INFO", msg);
	}

	public static void debug(String msg)
	{
		write(DEBUG, "DEBUG", msg);
	}
}
