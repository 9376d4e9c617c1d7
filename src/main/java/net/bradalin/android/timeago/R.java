package net.bradalin.android.timeago;

/**
 * Wrapper for TimeAgo resources
 */
public final class R {

	public static final class string {
		public static final int just_now=             2131493017;
		public static final int time_ago_day=         2131493106;
		public static final int time_ago_hour=       2131493107;
		public static final int time_ago_minute=      2131493108;
		public static final int time_ago_month=       2131493109;
		public static final int time_ago_prefix=      2131493110;
		public static final int time_ago_seconds=     2131493111;
		public static final int time_ago_suffix=      2131493112;
		public static final int time_ago_year=        2131493113;
		}

	public static final class plurals {
		public static final int time_ago_days=          2131427328;
		public static final int time_ago_hours=         2131427329;
		public static final int time_ago_minutes=       2131427330;
		public static final int time_ago_months=        2131427331;
		public static final int time_ago_years=         2131427332;
	}
}
