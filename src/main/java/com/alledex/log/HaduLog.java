package com.alledex.log;

import android.util.Log;

import com.alledex.app.HaduConstants;
import com.alledex.thread.HaduLogWorkerThread;

/**
 * Static logging front of the app. Lines reach android.util.Log only when HaduConstants.DEBUG_MODE
 * is set, and they are written on HaduLogWorkerThread, so callers on the UI, socket or database
 * threads never wait on logging and the lines keep the order in which they were logged.
 */
public final class HaduLog
{
	private HaduLog()
	{
	}

	public static void d(final String tag, final String message)
	{
		if (HaduConstants.DEBUG_MODE)
		{
			log(new Runnable()
			{
				@Override
				public void run()
				{
					Log.d(tag, String.valueOf(message));
				}
			});
		}
	}

	public static void i(final String tag, final String message)
	{
		if (HaduConstants.DEBUG_MODE)
		{
			log(new Runnable()
			{
				@Override
				public void run()
				{
					Log.i(tag, String.valueOf(message));
				}
			});
		}
	}

	public static void e(final String tag, final String message)
	{
		if (HaduConstants.DEBUG_MODE)
		{
			log(new Runnable()
			{
				@Override
				public void run()
				{
					Log.e(tag, String.valueOf(message));
				}
			});
		}
	}

	public static void e(final String tag, final String message, final Throwable throwable)
	{
		if (HaduConstants.DEBUG_MODE)
		{
			log(new Runnable()
			{
				@Override
				public void run()
				{
					Log.e(tag, String.valueOf(message), throwable);
				}
			});
		}
	}

	/**
	 * Callers log from many threads, so the worker's lazy creation is serialised here.
	 */
	private static synchronized void log(Runnable line)
	{
		HaduLogWorkerThread.getInstance().runTask(line);
	}
}
