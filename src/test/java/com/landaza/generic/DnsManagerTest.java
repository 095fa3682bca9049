/*
 * Tests the DNS-backed URL lookup under Robolectric, starting each test from a fresh singleton and
 * an empty cache. The tests check the default URL, lookup from DNS and then from the cache,
 * missing records, the offline state, and the use of the network's own DNS servers. A shared
 * callback records each URL or error as a string, so the assertions compare plain text.
 */
package com.landaza.generic;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.os.Looper;

import com.landaza.generic.interfaces.GetUrlCallback;
import com.landaza.generic.manager.DnsManager;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DnsManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
    private final List<String> answers = new ArrayList<>();
    private final GetUrlCallback callback = new GetUrlCallback() {
        @Override
        public void onUrlFound(String url) {
            answers.add(url);
        }

        @Override
        public void onError(String message, int code) {
            answers.add(code + " " + message);
        }
    };

    @Before
    public void newInstance() throws Exception {
        // Clearing the static singleton and cache between tests keeps a URL found in one test from
        // answering another test at once.
        Field instance = DnsManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Field cache = DnsManager.class.getDeclaredField("cache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    private String find(String key) throws InterruptedException {
        answers.clear();
        DnsManager.getInstance().findUrlFromDns(context, key, callback);
        // Waits up to 200 rounds of 50 ms, about ten seconds, idling the main looper so posted
        // callbacks run; if nothing arrives, get(0) throws.
        for (int i = 0; i < 200 && answers.isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return answers.get(0);
    }

    @Test
    public void defaultUrlAnswersAtOnce() {
        // Nothing waits here, so the callback must fire during the call itself.
        DnsManager.getInstance().findUrlFromDns(context, DnsManager.SERVER_URL, callback);
        assertEquals(List.of("https://www.portal.example/"), answers);
    }

    @Test
    public void urlFromDnsThenFromCache() throws Exception {
        assertEquals("https://help.portal.example/", find("helpUrl"));
        answers.clear();
        // The second request runs without idling, so its answer must come straight from the cache
        // filled by the first lookup.
        DnsManager.getInstance().findUrlFromDns(context, "helpUrl", callback);
        assertEquals(List.of("https://help.portal.example/"), answers);
    }

    @Test
    public void missingOrEmptyUrlIsAnError() throws Exception {
        // Errors are recorded as the code and then the message, so -2 marks a missing or empty
        // record.
        assertEquals("-2 No URL for nothing in the DNS records of config-records.example", find("nothing"));
        assertEquals("-2 No URL for emptyUrl in the DNS records of config-records.example", find("emptyUrl"));
    }

    @Test
    public void offlineIsAnError() throws Exception {
        // With no active network info, the connectivity check fails before any lookup and gives
        // code -1.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals("-1 No Internet connection", find("nothing"));
    }

    @Test
    public void networkDnsServersAreAsked() throws Exception {
        LinkProperties properties = new LinkProperties();
        properties.addDnsServer(InetAddress.getByName("127.0.0.2"));
        shadowOf(connectivity).setLinkProperties(connectivity.getActiveNetwork(), properties);
        assertEquals("-2 No URL for helpUrl in the DNS records of config-records.example", find("helpUrl"));
    }
}
