/*
 * Runs a lookup for each requested key and keeps the test alive until every callback has fired or
 * about thirty seconds have passed.
 */
package com.landaza.generic;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.landaza.generic.interfaces.GetUrlCallback;
import com.landaza.generic.manager.DnsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The README's example: Robolectric is the host; prints a line for each key of -Dkeys=a,b,c
@RunWith(RobolectricTestRunner.class)
public class DnsManagerExample {
    /**
     * Counts callbacks of either kind, and the wait loop stops once this equals the number of
     * keys.
     */
    private int answered;

    @Test
    public void printUrls() throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        // Without the property, only the default key is looked up.
        String[] keys = System.getProperty("keys", DnsManager.SERVER_URL).split(",");
        for (final String key : keys) {
            DnsManager.getInstance().findUrlFromDns(context, key, new GetUrlCallback() {
                @Override
                public void onUrlFound(String url) {
                    System.out.println(key + " " + url);
                    answered++;
                }

                @Override
                public void onError(String message, int code) {
                    System.out.println(key + " " + code + " " + message);
                    answered++;
                }
            });
        }
        // This runs at most 600 rounds of 50 ms, about 30 seconds, and idling the main looper runs
        // callbacks posted to it.
        for (int i = 0; i < 600 && answered < keys.length; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
