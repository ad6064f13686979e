/*
 * Measures round-trip time to a platform's host. One shared instance holds the application context
 * and reads the host from preferences on every call, so a changed setting takes effect at the next
 * ping. ping resolves the name once, times three reachability probes and averages them; any miss
 * or error gives -1. A call blocks for up to three 2 s timeouts plus the name lookup.
 */
package GeneralFunction.ping;

import android.content.Context;

import java.net.InetAddress;

import GeneralFunction.Logger;
import GeneralFunction.prefs.PrefsProvider;

/**
 * Measures how quickly a live platform's server answers (0 Weibo, 1 YouTube). The hosts are
 * settings ("pingHostWeibo", "pingHostYoutube"), so a test points them at this machine.
 */
public class PingUtil {

    private static final int TRIES = 3;
    private static final int TIMEOUT_MS = 2000;
    private static PingUtil instance;
    private final Context context;

    private PingUtil(Context context) {
        // Only the application context is kept, so the process-wide instance never holds an
        // Activity.
        this.context = context.getApplicationContext();
    }

    /**
     * Synchronized so that concurrent first calls build a single instance. The context passed on
     * any later call is ignored.
     */
    public static synchronized PingUtil getInstance(Context context) {
        if (instance == null) {
            instance = new PingUtil(context);
        }
        return instance;
    }

    /** The average answer time in ms over three tries, or -1 when the host doesn't answer. */
    public long ping(int platform) {
        // Any platform value other than 0 selects the YouTube host.
        String host = platform == 0
                ? PrefsProvider.getPreferences(context).getString("pingHostWeibo", "weibo.com")
                : PrefsProvider.getPreferences(context).getString("pingHostYoutube", "www.youtube.com");
        long total = 0;
        try {
            InetAddress address = InetAddress.getByName(host);
            for (int i = 0; i < TRIES; i++) {
                long start = System.nanoTime();
                // One unanswered probe ends the measurement with -1; no partial average is
                // returned.
                if (!address.isReachable(TIMEOUT_MS)) {
                    return -1;
                }
                // Each try is truncated to whole ms before it is added. For example, 12.9, 15.4
                // and 20.8 ms are summed as 12 + 15 + 20 = 47.
                total += (System.nanoTime() - start) / 1000000L;
            }
        } catch (Exception e) {
            Logger.log("PingUtil", "ping " + host + " failed: " + e, 1);
            return -1;
        }
        // Integer division, so 47 / 3 gives 15.
        return total / TRIES;
    }
}
