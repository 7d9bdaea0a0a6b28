/*
 * Answers fixed store questions for this build and opens view links, adding the new-task flag when
 * the context is not an activity and falling back to a second address when no app handles the
 * first.
 */
package com.gallavo.naruto.ringtones.offline;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Store links: which store the app comes from, and opening a link with a web fallback. */
public final class MarketLinks {

    private MarketLinks() {
    }

    /** This build is not an Amazon store build. */
    public static boolean isAmazon() {
        return false;
    }

    /** This build comes from no store other than Google Play. */
    public static boolean isOtherStore() {
        return false;
    }

    /** Amazon's id for a Play sublink ("details?id=PKG" gives "android?p=PKG"), "" when it has none. */
    public static String getStoreId(String sublink) {
        String prefix = "details?id=";
        if (sublink.startsWith(prefix)) {
            return "android?p=" + sublink.substring(prefix.length());
        }
        // Any other sublink, e.g. "search?q=x", has no such id.
        return "";
    }

    /** The link of another store for the sublink; no other store is known, so null. */
    public static String findStoreLink(Context context, String sublink) {
        return null;
    }

    /** Opens the link, or the fallback address when no app takes the link. */
    public static void openLink(Context context, String uri, String fallbackUrl) {
        try {
            context.startActivity(viewIntent(context, uri));
        } catch (ActivityNotFoundException e) {
            // This second start is not caught, so when no app handles the fallback either,
            // ActivityNotFoundException reaches the caller.
            context.startActivity(viewIntent(context, fallbackUrl));
        }
    }

    private static Intent viewIntent(Context context, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        if (!(context instanceof Activity)) {
            // Starting an activity from a context outside an activity needs a new task, or Android
            // refuses the start.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }
}
