/*
 * Part of the engine stand-in (stubs/engine): records the calls into the engine. See EngineLog.
 */
package engine;

import com.fennenia.frameworkV3.utils.HttpClient;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

@Implements(HttpClient.class)
public class ShadowHttpClient {
    /** Seconds that the server's clock is ahead of this one, as last worked out. */
    static volatile long serverTimeDifference;

    /** Works out and keeps the offset between the server's HTTP date and now, in seconds. */
    @Implementation
    protected static long nativeOnServerDateTime(String dateTime) {
        EngineLog.record("nativeOnServerDateTime", dateTime);
        long server = ZonedDateTime.parse(dateTime, DateTimeFormatter.RFC_1123_DATE_TIME).toEpochSecond();
        serverTimeDifference = server - System.currentTimeMillis() / 1000;
        return serverTimeDifference;
    }

    @Implementation
    protected static long nativeGetServerTimeDifference() {
        EngineLog.record("nativeGetServerTimeDifference");
        return serverTimeDifference;
    }
}
