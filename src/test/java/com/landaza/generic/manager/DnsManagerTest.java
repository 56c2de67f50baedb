/*
 * Tests DnsManager's URL lookup under Robolectric against a local dnsmasq process started once for
 * the whole class. Before each test, reflection resets the singleton and its static cache, and
 * AsyncTask work is routed to a paused executor. Each find records what its callback receives into
 * one list. Work runs only when refresh drains the executor and then idles the main looper, so
 * each test can check what is answered before and after the DNS reply.
 */
package com.landaza.generic.manager;

import static android.os.Looper.getMainLooper;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.landaza.generic.R;
import com.landaza.generic.interfaces.GetUrlCallback;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class DnsManagerTest {
    private static final String DNS_SERVER_URL = "https://dns.portal.example/";
    private static final String DNS_CGU_URL = "https://dns.portal.example/cgu.php";
    /**
     * Shared by all tests: started in the BeforeClass method and destroyed in the AfterClass
     * method.
     */
    private static Process dns;

    private final Context context = RuntimeEnvironment.getApplication();
    private final PausedExecutorService executor = new PausedExecutorService();
    /**
     * Found URLs go in as they are and errors as "code message", so one equality check covers both
     * the order and the content of the callbacks.
     */
    private final List<String> calls = new ArrayList<>();

    @BeforeClass
    public static void startDnsStandIn() throws Exception {
        // Stderr is merged into stdout so the readiness line can be read from one stream; the
        // config path is relative to the working directory.
        dns = new ProcessBuilder("dnsmasq", "-d", "-C", "stubs/dnsmasq.conf").redirectErrorStream(true).start();
        // its first line comes once it listens
        new BufferedReader(new InputStreamReader(dns.getInputStream())).readLine();
    }

    @AfterClass
    public static void stopDnsStandIn() {
        dns.destroy();
    }

    @Before
    public void freshManager() throws Exception {
        // Clearing the static instance makes getInstance build a fresh manager, so no earlier
        // test's state leaks in.
        Field instance = DnsManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // An empty map replaces the cache, so entries resolved by earlier tests can't answer this
        // one.
        Field cache = DnsManager.class.getDeclaredField("cache");
        cache.setAccessible(true);
        cache.set(null, new HashMap<>());
        // Queued AsyncTask work now waits until refresh calls runAll.
        ShadowPausedAsyncTask.overrideExecutor(executor);
    }

    private void find(String key) {
        DnsManager.getInstance().findUrlFromDns(context, key, new GetUrlCallback() {
            @Override
            public void onUrlFound(String url) {
                calls.add(url);
            }

            @Override
            public void onError(String message, int code) {
                calls.add(code + " " + message);
            }
        });
    }

    private void refresh() {
        // Background tasks must run first; idling the looper then delivers the results they posted
        // to the main thread.
        executor.runAll();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void defaultKeyIsAnsweredAtOnceThenDnsRecordsUpdateTheTable() {
        find(DnsManager.SERVER_URL);
        // Before any refresh, the default is delivered at once.
        assertEquals(asList("https://www.portal.example/"), calls);
        refresh();
        find(DnsManager.SERVER_URL);
        // defaults that the records lack or leave empty stay
        find(DnsManager.SERVER_API_URL);
        find(DnsManager.MY_ACCOUNT_URL);
        assertEquals(asList("https://www.portal.example/", DNS_SERVER_URL,
                "https://www.portal.example/gestion/api/v1", "https://www.portal.example/page.php?id=-200"), calls);
    }

    @Test
    public void dnsOnlyKeyIsFoundThenAnsweredFromTheTable() {
        // The key has no default, so nothing is delivered until the lookup completes.
        find("cguUrl");
        assertTrue(calls.isEmpty());
        refresh();
        find("cguUrl");
        // The first entry is the pending callback answered by refresh, and the second is answered
        // from the updated table.
        assertEquals(asList(DNS_CGU_URL, DNS_CGU_URL), calls);
    }

    @Test
    public void missingOrEmptyUrlGivesMinus2WhenConnected() {
        // The message is built from the same resource, so the test does not depend on its wording.
        String empty = "-2 " + context.getString(R.string.dns_missing_url, "emptyUrl", "dns.config.example");
        find("absentUrl");
        find("emptyUrl");
        find("cguUrl");
        refresh();
        // the table now holds the records, but no empty one
        find("emptyUrl");
        refresh();
        // Call order is kept: both errors, then the found URL, then -2 again for the empty record.
        assertEquals(asList("-2 " + context.getString(R.string.dns_missing_url, "absentUrl", "dns.config.example"),
                empty, DNS_CGU_URL, empty), calls);
    }

    @Test
    public void missingUrlGivesMinus1WhenOffline() {
        // Without active network info the device counts as offline, so the missing key yields -1
        // and the no-internet message instead of -2.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        find("absentUrl");
        refresh();
        assertEquals(asList("-1 " + context.getString(R.string.networking_noInternet_message)), calls);
    }
}
