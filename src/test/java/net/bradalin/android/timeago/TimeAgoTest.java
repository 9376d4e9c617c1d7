package net.bradalin.android.timeago;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimeAgoTest {

    private static final long MINUTE = 60 * 1000L;
    private static final long DAY = 24 * 60 * MINUTE;

    private String ago(long millis) {
        return new TimeAgo(RuntimeEnvironment.getApplication()).timeAgo(System.currentTimeMillis() - millis);
    }

    @Test
    public void formatsEachUnitThroughThePinnedResources() {
        assertEquals("just now", ago(10 * 1000L));
        assertEquals("a minute ago", ago(MINUTE));
        assertEquals("5 minutes ago", ago(5 * MINUTE));
        assertEquals("3 hours ago", ago(3 * 60 * MINUTE));
        assertEquals("a day ago", ago(DAY));
        assertEquals("10 days ago", ago(10 * DAY));
        assertEquals("7 months ago", ago(200 * DAY));
        assertEquals("2 years ago", ago(730 * DAY));
    }
}
