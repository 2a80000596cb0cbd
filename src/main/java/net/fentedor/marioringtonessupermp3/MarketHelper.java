package net.fentedor.marioringtonessupermp3;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

/**
 * Store links. A sublink is a Google Play path such as "details?id=PACKAGE" or
 * "developer?id=NAME".
 */
public class MarketHelper {

    /**
     * Link prefix of the store this build is for when that store is neither Google Play nor
     * Amazon; empty for Google Play.
     */
    private static final String ALTERNATE_STORE_URL = "";

    public static boolean isAmazonDevice() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * The Amazon Appstore path for a Google Play sublink: an app's page or a developer's apps.
     * Empty when the sublink is neither.
     */
    public static String toAmazonPath(String subLink) {
        if (subLink.startsWith("details?id=")) {
            return "android?p=" + subLink.substring("details?id=".length());
        }
        if (subLink.startsWith("developer?id=")) {
            return "android?s=" + subLink.substring("developer?id=".length()) + "&showAll=1";
        }
        return "";
    }

    public static boolean isAlternateStore() {
        return ALTERNATE_STORE_URL.length() > 0;
    }

    public static String getAlternateStoreLink(Context context, String subLink) {
        return ALTERNATE_STORE_URL + subLink;
    }

    /**
     * Views the store's link; where no app handles it, the web link, and where none handles that
     * either, a toast says so.
     */
    public static void openMarketLink(Context context, String uri, String webUrl) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
        } catch (ActivityNotFoundException e) {
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl)));
            } catch (ActivityNotFoundException e2) {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
