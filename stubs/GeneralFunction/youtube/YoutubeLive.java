/*
 * Stand-in for Google sign-in and the YouTube Live broadcast API (services that can't be had here).
 * Signing in keeps a local session in the app's preferences and makes no token. A broadcast is a
 * record in the preferences whose ingestion address is a file on this device (the FLV the stream is
 * written to); it can go live once data has reached that file. The API's rules on a broadcast's
 * title and description apply.
 */
package GeneralFunction.youtube;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class YoutubeLive {
    public static final int OK = 0;
    /** Not signed in: a client error. */
    public static final int NOT_SIGNED_IN = -2;
    public static final int INVALID_TITLE = -6;
    public static final int INVALID_DESCRIPTION = -9;

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("youtube_live", Context.MODE_PRIVATE);
    }

    public static void signIn(Context context) {
        prefs(context).edit().putString("session", UUID.randomUUID().toString()).commit();
    }

    public static boolean isSignedIn(Context context) {
        return prefs(context).getString("session", null) != null;
    }

    /** Ends the session; a broadcast still live is completed. */
    public static void signOut(Context context) {
        if ("live".equals(prefs(context).getString("status", null))) {
            transition(context, "complete");
        }
        prefs(context).edit().remove("session").commit();
    }

    /** Creates a broadcast bound to a new stream: OK, or the API's error for the request. */
    public static int createBroadcast(Context context, String title, String description) {
        if (!isSignedIn(context)) {
            return NOT_SIGNED_IN;
        }
        if (title == null || title.trim().isEmpty() || title.length() > 100 || title.contains("<") || title.contains(">")) {
            return INVALID_TITLE;
        }
        if (description != null && (description.getBytes(StandardCharsets.UTF_8).length > 5000
                || description.contains("<") || description.contains(">"))) {
            return INVALID_DESCRIPTION;
        }
        SharedPreferences prefs = prefs(context);
        long id = prefs.getLong("next_id", 1);
        File ingest = new File(context.getFilesDir(), "youtube_live/" + id + ".flv");
        ingest.getParentFile().mkdirs();
        ingest.delete();
        prefs.edit().putLong("next_id", id + 1).putLong("id", id).putString("title", title)
                .putString("description", description).putString("ingest", ingest.getPath())
                .putString("status", "ready").commit();
        return OK;
    }

    /** Where the stream of the current broadcast is sent. */
    public static String getIngestionAddress(Context context) {
        return prefs(context).getString("ingest", null);
    }

    /** Where the current broadcast is watched. */
    public static String getWatchLink(Context context) {
        String ingest = getIngestionAddress(context);
        return ingest == null ? null : new File(ingest).toURI().toString();
    }

    /** The stream is active once data has reached the ingestion address. */
    public static boolean isStreamActive(Context context) {
        String ingest = getIngestionAddress(context);
        return ingest != null && new File(ingest).length() > 0;
    }

    public static String getStatus(Context context) {
        return prefs(context).getString("status", null);
    }

    /** "live" needs an active stream; false when the broadcast can't move to status. */
    public static boolean transition(Context context, String status) {
        if (getStatus(context) == null || "live".equals(status) && !isStreamActive(context)) {
            return false;
        }
        prefs(context).edit().putString("status", status).commit();
        return true;
    }
}
