/*
 * Offers string helpers: null-tolerant length and default checks, duration formatting that splits
 * milliseconds into days and a clock time, and flattening of an exception's cause chain into one
 * message.
 */
package fr.torralio.android.common;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class StringUtils {

	/**
	 * How to format a full date with time
	 */
	public static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
     * Formats a duration in milliseconds to a string.
     *
	 * @param durationMsec Duration in milliseconds
	 * @param nDaysFormat The format of the days
     */
	public static String formatDuration(long durationMsec, String nDaysFormat) {
    	// The default pattern pads each part to two digits, so 3723000 ms gives 01:02:03.
    	return formatDurationWithPattern(durationMsec, nDaysFormat, "%1$02d:%2$02d:%3$02d");
    }

    public static boolean isEmpty(String string) {
        return string == null || string.length() == 0;
    }

    public static String formatDurationWithPattern(long durationMsec, 
    										       String nDaysFormat,
    										       String nTimeFormat) {

    	// Integer division drops leftover milliseconds, and hours wrap at 24 because whole days go
    	// to the day prefix: 90061000 ms is 1 day plus 01:01:01.
    	long totalSeconds = durationMsec / 1000;
    	int fullDays = (int) (totalSeconds / (24 * 3600));
    	int fullHours = (int) (totalSeconds / 3600 % 24);
    	int fullMinutes = (int) (totalSeconds / 60 % 60);
    	int fullSeconds = (int) (totalSeconds % 60);

    	// The day format gets only the day count and is skipped below one day.
    	return ((fullDays >= 1) ? String.format(nDaysFormat, fullDays) : "") +
								    String.format(nTimeFormat, fullHours, fullMinutes, fullSeconds);
	}

	public static String getMessageChain(Throwable cause) {
		String messageChain = cause.getMessage();
		if (messageChain == null) messageChain =  "";

		// Recurses down the cause chain and joins non-empty messages with " caused by ", so an
		// empty message never leaves a dangling separator.
		if (cause.getCause() != null)
		{
			final String innerError = getMessageChain(cause.getCause());
			if (innerError.length() == 0) return messageChain;
			if (messageChain.length() == 0) return innerError;

			messageChain += " caused by " + innerError;
		}

		return messageChain;
	}

	public static int safeLength(String string) {
		if (string == null) return 0;

		return string.length();
	}

	public static String defaultIfNull(String string, String defaultValue) {
		return (string == null) ? defaultValue : string;
	}

	public static String nullToEmpty(String string) {
		return (string == null) ? "" : string;
	}
}
