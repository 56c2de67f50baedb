package com.landaza.generic.manager;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import com.landaza.generic.interfaces.GetUrlCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The example caller, run under Robolectric as the host: finds the URL of each key of -Dkeys
 * (comma separated) and prints what the callback gets. The DNS stand-in must be running.
 */
@RunWith(RobolectricTestRunner.class)
public class FindUrlExample {
    @Test
    public void findUrls() {
        PausedExecutorService executor = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(executor);
        for (String key : System.getProperty("keys", DnsManager.SERVER_URL).split(",")) {
            DnsManager.getInstance().findUrlFromDns(RuntimeEnvironment.getApplication(), key, new GetUrlCallback() {
                @Override
                public void onUrlFound(String url) {
                    System.out.println(key + ": " + url);
                }

                @Override
                public void onError(String message, int code) {
                    System.out.println(key + ": " + message + " (" + code + ")");
                }
            });
            executor.runAll();
            shadowOf(getMainLooper()).idle();
        }
    }
}
