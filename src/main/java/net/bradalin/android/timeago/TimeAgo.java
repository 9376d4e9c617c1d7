/*
 * Turns a timestamp into a localized relative phrase counted in seconds, minutes, hours, days,
 * months or years. timeAgo(Date) delegates to timeAgo(long), which measures the gap from now and
 * picks a string or plural resource by thresholds. It then wraps the phrase in the optional prefix
 * and suffix resources.
 */
package net.bradalin.android.timeago;

import android.content.Context;
import android.content.res.Resources;

import java.util.Date;

public class TimeAgo {

	protected Context context;

	public TimeAgo(Context context) {
		this.context = context;
	}

	public String timeAgo(Date date) {
		return timeAgo(date.getTime());
	}

	public String timeAgo(long time) {
		// Taken against the current clock, and made absolute below, so a future time reads the
		// same as an equal past one.
		final long diff = new Date().getTime() - time;
		final Resources resources = context.getResources();
		String result;

		final String prefix = resources.getString(R.string.time_ago_prefix); 
		final String suffix = resources.getString(R.string.time_ago_suffix);

		// The division is done on longs before widening, so seconds is whole while the larger
		// units keep fractions.
		double seconds = Math.abs(diff) / 1000;
		double minutes = seconds / 60;
		double hours = minutes / 60;
		double days = hours / 24;
		double years = days / 365;

		// Each threshold moves up to the next unit before it is full. For example, 100 minutes
		// gives hours near 1.67, rounded to "2 hours". Likewise 200 days gives 200/30, about 6.67,
		// shown as 7 months. Ages from 365 up to about 547 days read as one year.
		if (seconds < 45)
			result = resources.getString(R.string.just_now, (int) Math.round(seconds));
		else if (seconds < 90)
			result = resources.getString(R.string.time_ago_minute, 1);
		else if (minutes < 45)
			result = resources.getQuantityString(R.plurals.time_ago_minutes, (int) Math.round(minutes), (int) Math.round(minutes));
		else if (minutes < 90)
			result = resources.getString(R.string.time_ago_hour, 1);
		else if (hours < 24)
			result = resources.getQuantityString(R.plurals.time_ago_hours, (int) Math.round(hours), (int) Math.round(hours));
		else if (hours < 42)
			result = resources.getString(R.string.time_ago_day, 1);
		else if (days < 30)
			result = resources.getQuantityString(R.plurals.time_ago_days, (int) Math.round(days), (int) Math.round(days));
		else if (days < 45)
			result = resources.getString(R.string.time_ago_month, 1);
		else if (days < 365)
			result = resources.getQuantityString(R.plurals.time_ago_months, (int) Math.round(days / 30), (int) Math.round(days / 30));
		else if (years < 1.5)
			result = resources.getString(R.string.time_ago_year, 1);
		else
			result = resources.getQuantityString(R.plurals.time_ago_years, (int) Math.round(years), (int) Math.round(years));

		StringBuilder sb = new StringBuilder();

		if (prefix != null && prefix.length() > 0) {
			sb.append(prefix).append(" ");
		}

		sb.append(result);

		// Leaves the suffix off just-now phrases, found by a prefix match against the unformatted
		// just_now string.
		if (suffix != null && suffix.length() > 0 && !result.startsWith(resources.getString(R.string.just_now))) {
			sb.append(" ").append(suffix);
		}

		// trim drops the trailing space left after the prefix when result is empty.
		return sb.toString().trim();
	}
}
