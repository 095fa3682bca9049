/*
 * Resolves named service URLs by reading TXT records from DNS and keeps them in a process-wide
 * static map that starts out filled with built-in defaults. A caller asks for one key. Any cached
 * value is handed back at once, and a background DNS refresh is always started. When the refresh
 * ends on the main thread, its key/value pairs are merged into the cache. The callback fires from
 * the refresh only if no cached value was delivered first. getInstance must run before any lookup
 * so the defaults are loaded.
 */
package com.landaza.generic.manager;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.util.Log;

import com.landaza.generic.R;
import com.landaza.generic.extensions.LookupExtKt;
import com.landaza.generic.interfaces.GetUrlCallback;
import com.landaza.generic.interfaces.RefreshDnsCallback;
import com.landaza.generic.utils.NetworkUtils;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xbill.DNS.Cache;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;

public class DnsManager {
    /**
     * Extra attempts after the first, so a lookup can run at most eleven times.
     */
    private final static int retryCount = 10;
    public final static String ACCOUNT_CREATION_URL = "accountCreationUrl";
    public final static String SERVER_API_URL = "serverAPIUrl";
    public final static String SERVER_URL = "serverUrl";
    public final static String SERVER_API_URL_ANONYMOUS = "serverAPIUrl_anonymous";
    public final static String FORGET_PASSWORD_URL = "forgetPasswordUrl";
    public final static String MEY_CLUB_URL = "meyclubUrl";
    public final static String MY_ACCOUNT_URL = "myAccountUrl";

    /**
     * Static, so it outlives the instance. It is written only through updateCache, which adds or
     * overwrites entries and never removes any.
     */
    private static Map<String, String> cache = new HashMap<>();
    private static DnsManager instance;

    private DnsManager() {
        // Doing nothing
    }

    /**
     * Defaults are loaded only when the instance is first created. This is what makes every one of
     * the seven key constants present in the cache before findUrlFromDns can be reached.
     */
    public static DnsManager getInstance() {
        if (instance == null) {
            instance = new DnsManager();
            addDefaultUrlsToCache();
        }
        return instance;
    }

    public void findUrlFromDns(final Context context, final String urlKey, final GetUrlCallback callback) {
        // For any of the seven default keys this is true. The caller gets the default at once, and
        // the DNS refresh below only updates the cache silently.
        final boolean completionCalled = cache.get(urlKey) != null;
        if (completionCalled) {
            callback.onUrlFound(cache.get(urlKey));
        }

        RefreshDnsCallback refreshDnsCallback = new RefreshDnsCallback() {
            @Override
            public void onRefreshFinished(Map<String, String> urls) {

                // A record with no separator is stored with an empty value, so it counts as
                // missing here.
                if (!urls.containsKey(urlKey) || TextUtils.isEmpty(urls.get(urlKey))) {
                    if (!completionCalled) {
                        // Error code -2 means the device is online but the record lacks this key.
                        // Code -1 means there is no connection.
                        if (NetworkUtils.isConnected(context)) {
                            String formattedMissingUrl = context.getString(R.string.dns_missing_url, urlKey, "config-records.example");
                            callback.onError(formattedMissingUrl, -2);
                        } else {
                            callback.onError(context.getString(R.string.networking_noInternet_message), -1);
                        }
                    }
                } else {
                    // The whole map is merged only when the requested key has a value. Other keys
                    // from the same answer are stored too.
                    updateCache(urls);

                    if (!completionCalled) {
                        callback.onUrlFound(urls.get(urlKey));
                    }
                }
            }
        };

        // The refresh runs even when a cached value was already returned, so later calls can see
        // newer DNS values.
        new DnsSpotifyAsyncTask(refreshDnsCallback).execute(new Pair<>(context, "config-records.example"));
    }

    private static void addDefaultUrlsToCache() {
        Map<String, String> map = new HashMap<>();

        if (!TextUtils.isEmpty("https://www.portal.example/login_site.php#creation?webViewMode=1")) {
            map.put(ACCOUNT_CREATION_URL, "https://www.portal.example/login_site.php#creation?webViewMode=1");
        }

        if (!TextUtils.isEmpty("https://www.portal.example/gestion/api/v1")) {
            map.put(SERVER_API_URL, "https://www.portal.example/gestion/api/v1");
        }

        if (!TextUtils.isEmpty("https://www.portal.example/")) {
            map.put(SERVER_URL, "https://www.portal.example/");
        }

        if (!TextUtils.isEmpty("https://www.portal.example/gestion/api/v1.1")) {
            map.put(SERVER_API_URL_ANONYMOUS, "https://www.portal.example/gestion/api/v1.1");
        }

        if (!TextUtils.isEmpty("https://www.portal.example/oublie_login.php?webViewMode=1")) {
            map.put(FORGET_PASSWORD_URL, "https://www.portal.example/oublie_login.php?webViewMode=1");
        }

        if (!TextUtils.isEmpty("https://www.portal.example/meyclub_autoconnect.php")) {
            map.put(MEY_CLUB_URL, "https://www.portal.example/meyclub_autoconnect.php");
        }

        if (!TextUtils.isEmpty("https://www.portal.example/page.php?id=-200")) {
            map.put(MY_ACCOUNT_URL, "https://www.portal.example/page.php?id=-200");
        }

        updateCache(map);
    }


    /**
     * Later maps overwrite earlier entries key by key. So DNS values replace the defaults.
     */
    private static void updateCache(Map<String, String> urls) {
        cache.putAll(urls);
    }


    private static class DnsSpotifyAsyncTask extends AsyncTask<Pair<Context, String>, Void, Map<String, String>> {

        RefreshDnsCallback mRefreshDnsCallback;

        DnsSpotifyAsyncTask(RefreshDnsCallback refreshDnsCallback) {
            this.mRefreshDnsCallback = refreshDnsCallback;
        }

        @Override
        protected Map<String, String> doInBackground(Pair<Context, String>... params) {
            // params[0] is the only pair read. Any extra pairs passed to execute are ignored.
            String url = params[0].second;
            if (url == null) {
                return new HashMap<>();
            }
            List<String> dnsResult = lookupForTXT(params[0].first, url, retryCount);
            if (dnsResult == null) {
                return new HashMap<>();
            }

            Map<String, String> returnValue = new HashMap<>();
            for (String item : dnsResult) {
                item = item.replace("\"", "");
                String[] values = item.split("\\|");
                // Splitting a string made only of separators, such as "|", leaves no fields, so
                // the record is skipped.
                if (values.length < 1) {
                    Log.e("DNS", "Incorrect record format : " + item);
                    continue;
                }
                if (values.length < 2) {
                    returnValue.put(values[0], "");
                } else {
                    returnValue.put(values[0], values[1]);
                }
            }
            return returnValue;
        }

        @Override
        protected void onPostExecute(Map<String, String> result) {
            super.onPostExecute(result);

            // onPostExecute runs on the main thread. The callback can therefore use the Context
            // and UI directly.
            this.mRefreshDnsCallback.onRefreshFinished(result);
        }

        private List<String> lookupForTXT(Context context, String queryString, int retry) {
            Log.i("DNS", "performLookup for " + queryString);
            // Guards against empty or very short names. Returning null makes doInBackground return
            // an empty map with no retries.
            if (queryString.length() <= 3) {
                Log.e("DNS", "error: Query must be at least 3 chars or more");
                return null;
            }

            List<String> resultArray = new ArrayList<>();
            // This local dnsjava cache is separate from the static URL map. A new one is made on
            // each attempt, and it is cleared afterwards. A retry therefore asks the resolver
            // again instead of reusing an empty answer.
            Cache cache = new Cache();

            try {
                Lookup lookup = new Lookup(queryString, Type.TXT);
                SimpleResolver resolver = new SimpleResolver();
                // TCP is used so that large TXT answers come back whole.
                resolver.setTCP(true);
                lookup.setCache(cache);
                lookup.setResolver(resolver);

                // prepare lookup based on current context
                LookupExtKt.prepare(lookup, context);

                // run() returns null when nothing is found. resultArray then stays empty, which
                // triggers a retry.
                Record[] records = lookup.run();
                if (records != null) {
                    Log.i("DNS", "Number of records found: " + records.length);
                    for (Record record : records) {
                        Log.i("DNS", record.rdataToString());
                        resultArray.add(record.rdataToString());
                    }
                }
            } catch (TextParseException e) {
                Log.i("DNS", "TextParseException: " + e.toString());
            } catch (UnknownHostException e) {
                Log.i("DNS", "Resolver not found: " + e.toString());
            } catch (Exception e) {
                Log.i("DNS", "UnknownException: " + e.getMessage());
            }

            // Every exception above is logged and swallowed, so a failure looks the same as an
            // empty answer.
            cache.clearCache();
            if (resultArray.isEmpty() && retry > 0) {
                // Retry with a fresh cache until records are found or retries run out
                return lookupForTXT(context, queryString, retry - 1);
            }

            // Returns an empty list once all retries are used up. The caller then gets an empty
            // map, and onRefreshFinished reports the key as missing.
            return resultArray;
        }
    }
}
