/*
 * Resolves service URLs by key, serving them from a static in-memory map seeded with built-in
 * defaults and refreshed from DNS TXT records. getInstance has to be called first, because it
 * creates the singleton and fills the map. After that, findUrlFromDns answers at once from the map
 * when it can and always starts a background TXT lookup. The background task queries over TCP,
 * retries empty answers and parses each "key|value" record into a map. On the UI thread it hands
 * that map to a callback, which merges non-empty values into the shared map and, if the key was
 * not already answered, reports the URL or an error code.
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

/**
 * Manager in charge of retrieving different url with dns server
 *
 */
public class DnsManager {
    /**
     * These keys serve both as keys of the shared cache and as the left-hand part of the TXT
     * records parsed in doInBackground.
     */
    public static final String SERVER_API_URL = "serverAPIUrl";
    public static final String SERVER_API_URL_ANONYMOUS = "serverAPIUrl_anonymous";
    public static final String SERVER_URL = "serverUrl";
    public static final String ACCOUNT_CREATION_URL = "accountCreationUrl";
    public static final String FORGET_PASSWORD_URL= "forgetPasswordUrl";
    public static final String MEY_CLUB_URL= "meyclubUrl";
    public static final String MY_ACCOUNT_URL = "myAccountUrl";
    /**
     * Extra attempts after the first one, so a domain that keeps answering nothing is queried up
     * to 11 times in total.
     */
    private static final int retryCount = 10;

    private static DnsManager instance;
    /**
     * Shared by every caller and never emptied, so a value learned from DNS replaces the default
     * for the rest of the process.
     */
    private static Map<String, String> cache = new HashMap<>();

    private DnsManager() {
    }

    /**
     * The default URLs are added only when the instance is first created, so the cache is seeded
     * once.
     */
    public static DnsManager getInstance() {
        if (instance == null) {
            instance = new DnsManager();
            addDefaultUrlsToCache();
        }
        return instance;
    }

    /**
     * Replies from the cache at once if it can, then still refreshes from DNS in both cases, so a
     * later call can see the updated value.
     */
    public void findUrlFromDns(Context context, String urlKey, GetUrlCallback callback) {
        Boolean completionCalled = false;
        if (cache.get(urlKey) != null) {
            completionCalled = true;
            callback.onUrlFound(cache.get(urlKey));
        }
        // The anonymous callback below can only capture an effectively final variable, so the flag
        // is copied after its last assignment.
        final Boolean finalCompletionCalled = completionCalled;

        RefreshDnsCallback refreshCallback = new RefreshDnsCallback() {
            @Override
            public void onRefreshFinished(Map<String, String> map) {
                // Check that the DNS lookup has returned the requested url
                if (map.containsKey(urlKey) && !TextUtils.isEmpty(map.get(urlKey))) {
                    // The cache is merged before the caller is notified, whether or not that
                    // caller was already answered from the cache.
                    updateCache(map);
                    // This guard means the callback fires once per call: a caller answered from
                    // the cache gets no second answer and no error.
                    if (!finalCompletionCalled) {
                        callback.onUrlFound(map.get(urlKey));
                    }
                }
                // If not we return error
                else {
                    if (!finalCompletionCalled) {
                        // A missing key means -2 when the device is connected and -1 when it is
                        // offline. An empty value counts as missing too, for example a record
                        // "myAccountUrl|".
                        if (NetworkUtils.isConnected(context)) {
                            callback.onError(
                                    context.getString(R.string.dns_missing_url,
                                            urlKey, "dns.config.example"),
                                    -2);
                        } else {
                            callback.onError(context.getString(R.string.networking_noInternet_message), -1);
                        }
                    }
                }
            }
        };

        // Execute DNS query
        DnsSpotifyAsyncTask task = new DnsSpotifyAsyncTask(refreshCallback);
        // The domain travels with the context as a single Pair, which doInBackground reads from
        // params[0].
        task.execute(new Pair<>(context, "dns.config.example"));
    }

    /**
     * Cache is empty at the start, fill it with default urls
     */
    private static void addDefaultUrlsToCache() {
        HashMap<String, String> documentedURLs = new HashMap<>();
        // Each default is added only if its URL is non-empty, and then goes through updateCache
        // like DNS results do.
        if (!TextUtils.isEmpty("https://www.portal.example/login_site.php#creation?webViewMode=1")) {
            documentedURLs.put(ACCOUNT_CREATION_URL, "https://www.portal.example/login_site.php#creation?webViewMode=1");
        }
        if (!TextUtils.isEmpty("https://www.portal.example/gestion/api/v1")) {
            documentedURLs.put(SERVER_API_URL, "https://www.portal.example/gestion/api/v1");
        }
        if (!TextUtils.isEmpty("https://www.portal.example/")) {
            documentedURLs.put(SERVER_URL, "https://www.portal.example/");
        }
        if (!TextUtils.isEmpty("https://www.portal.example/gestion/api/v1.1")) {
            documentedURLs.put(SERVER_API_URL_ANONYMOUS, "https://www.portal.example/gestion/api/v1.1");
        }
        if (!TextUtils.isEmpty("https://www.portal.example/oublie_login.php?webViewMode=1")) {
            documentedURLs.put(FORGET_PASSWORD_URL, "https://www.portal.example/oublie_login.php?webViewMode=1");
        }
        if (!TextUtils.isEmpty("https://www.portal.example/club_autoconnect.php")) {
            documentedURLs.put(MEY_CLUB_URL, "https://www.portal.example/club_autoconnect.php");
        }
        if (!TextUtils.isEmpty("https://www.portal.example/page.php?id=-200")) {
            documentedURLs.put(MY_ACCOUNT_URL, "https://www.portal.example/page.php?id=-200");
        }
        updateCache(documentedURLs);
    }

    /**
     * Empty values are skipped, so a key that DNS returns without a value keeps its earlier URL
     * instead of being blanked.
     */
    private static void updateCache(Map<String, String> newCache) {
        for (Map.Entry<String, String> entry : newCache.entrySet()) {
            if (!TextUtils.isEmpty(entry.getValue())) {
                cache.put(entry.getKey(), entry.getValue());
            }
        }
    }

    // Inner class that performs the DNS query in background in order not to stay in the UI thread
    private static class DnsSpotifyAsyncTask extends AsyncTask<Pair<Context, String>, Void, Map<String,String>> {

        /**
         * Invoked from onPostExecute, so it runs on the UI thread after the background lookup.
         */
        RefreshDnsCallback mRefreshDnsCallback;

        DnsSpotifyAsyncTask(RefreshDnsCallback refreshDnsCallback) {
            mRefreshDnsCallback = refreshDnsCallback;
        }

        @Override
        protected Map<String,String> doInBackground(Pair<Context, String>... params) {
            // If the domain is null, or too short to look up, the method falls through to the
            // empty map at the end, and the callback then reports an error.
            String domain = params[0].second;
            if (domain != null) {
                List<String> records = lookupForTXT(params[0].first, domain, retryCount);
                if (records != null) {
                    Map<String, String> results = new HashMap<>();
                    for (String record : records) {
                        // Format is : documentName|urlValue
                        final String[] documentation = record.replace("\"","").split("\\|");
                        // Java's split drops trailing empty strings, so a record made only of
                        // separators gives zero parts and is skipped. "key|" gives one part and is
                        // stored with an empty value.
                        if (documentation.length < 1) {
                            Log.e("DNS", "Incorrect record format : " + record);
                            continue;
                        } else if (documentation.length < 2) {
                            // Key without value
                            results.put(documentation[0], "");
                        } else {
                            // Any parts after the second are dropped. For example, "serverUrl|a|b"
                            // keeps only "a".
                            results.put(documentation[0], documentation[1]);
                        }
                    }

                    return  results;
                }
            }
            return new HashMap<>();
        }

        @Override
        protected void onPostExecute(Map<String, String> map) {
            super.onPostExecute(map);
            // This hands the map to the callback built in findUrlFromDns, which decides between
            // success and an error.
            mRefreshDnsCallback.onRefreshFinished(map);
        }

        /************************************************************************************
         * Perform lookup for TXT type from the domain passed by parameter
         * It will check if TXT record exist
         * If records exist they are read and returned as strings
         * If there are no record found the lookup is retried until retries run out
         *
         * @param domain
         * @param retries
         * @return the found records, or null if the domain is too short
         ************************************************************************************/
        private List<String> lookupForTXT(Context context, String domain, int retries) {
            Log.i("DNS", "performLookup for " + domain);
            // Domains of three characters or fewer are not queried, and the method returns null.
            if (domain.length() <= 3) {
                Log.e("DNS", "error: Query must be at least 3 chars or more");
            } else {
                List<String> results = new ArrayList<>();
                // A fresh cache is made for each attempt, so a retry never reuses answers from an
                // earlier attempt.
                Cache cache = new Cache();
                try {
                    Lookup lookup = new Lookup(domain, Type.TXT);
                    SimpleResolver simpleResolver = new SimpleResolver();
                    //if not using TCP, it will not receive all it should up to 2-3kb
                    simpleResolver.setTCP(true);
                    lookup.setCache(cache);
                    lookup.setResolver(simpleResolver);
                    LookupExtKt.prepare(lookup, context);

                    // If there is no answer, or an exception is caught below, results stays empty,
                    // and the retry check after the catches runs.
                    Record[] records = lookup.run();
                    if (records != null) {
                        Log.i("DNS", "Number of records found: " + records.length);
                        for (Record value : records ) {
                            Log.i("DNS", value.rdataToString());
                            results.add(value.rdataToString());
                        }
                    }
                } catch (TextParseException e) {
                    Log.i("DNS", "TextParseException: " + e.toString());
                } catch (UnknownHostException e) {
                    Log.i("DNS", "Resolver not found: " + e.toString());
                } catch (Exception e) {
                    Log.i("DNS", "UnknownException: " + e.getMessage());
                }
                //remove memory cache to make sure we are not using the server cached response
                cache.clearCache();
                // Retries recurse with one fewer attempt left. Starting from 10, an empty result
                // at 0 is returned as an empty list rather than retried again.
                if (results.isEmpty() && retries > 0) {
                    return lookupForTXT(context, domain, retries - 1);
                }
                else {
                    return results;
                }
            }
            return null;
        }
    }
}
