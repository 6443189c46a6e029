package com.user.derekpoon.wifilogger;

import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Locale;

class Helper {

	/**
	 * Wifi reports SSIDs wrapped in double quotes; only one surrounding pair is removed.
	 */
	static String getFormattedSSID(String ssid) {
		// remove quotes from SSID
		if (!ssid.equals("") && ssid.startsWith("\"") && ssid.endsWith("\"")){
			ssid = ssid.substring(1, ssid.length()-1);
		}

		return ssid;
	}

	static String getFormattedTime(long timeInMillis) {
		// A time of 0 marks an unset time, such as the end of an open record, and shows as an
		// empty string.
		if (timeInMillis == 0)
			return "";
		DateFormat dateFormat = DateFormat.getDateTimeInstance();
		return dateFormat.format(timeInMillis);
	}

	public static String getElapsedTime(long timeInMillis) {
		Calendar calendar = Calendar.getInstance();
		// Example: a difference of 90,061,000 ms gives 1 d 1 hr 1 min 1 sec.
		long difference = calendar.getTimeInMillis() - timeInMillis;

		final long DAYS_IN_MILLI = 24 * 60 * 60 * 1000L;
		final long HOURS_IN_MILLI = 60 * 60 * 1000L;
		final long MINUTES_IN_MILLI = 60 * 1000L;
		final long MILLI_PER_SECOND = 1000L;
		long days = difference / (DAYS_IN_MILLI);
		difference = difference % (DAYS_IN_MILLI);
		long hours = difference / (HOURS_IN_MILLI);
		difference = difference % (HOURS_IN_MILLI);
		long minutes = difference / (MINUTES_IN_MILLI);
		difference = difference % (MINUTES_IN_MILLI);
		long seconds = difference / (MILLI_PER_SECOND);

		return String.format(Locale.getDefault(), "running for %d d %d hr %d min %d sec",
				days, hours, minutes, seconds);
	}

	/**
	 * Append a timestamped line to log.txt on external storage
	 * @param data The content to be written to log.txt
	 */
	static void writeLog(String data) {
		File log = new File(Environment.getExternalStorageDirectory(), "log.txt");
		// Opened in append mode, so each call adds a line and earlier entries are kept. The writer
		// is closed however the write ends.
		try (FileWriter logWriter = new FileWriter(log, true)) {
			Calendar calendar = Calendar.getInstance();

			logWriter.write(getFormattedTime(calendar.getTimeInMillis()) + data + " \n");
			logWriter.flush();
			logWriter.close();

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
