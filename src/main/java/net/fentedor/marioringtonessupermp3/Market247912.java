/*
 * Opens the store page named by the Market247912_sublink string, in the format each store expects.
 * Amazon devices, alternate stores and Google Play are checked in that order.
 */
package net.fentedor.marioringtonessupermp3;

import android.content.Context;
import android.widget.Toast;

public class Market247912 {
    
    public void runIntent(Context context) {
        String subLink = context.getApplicationContext().getResources().getString(R.string.Market247912_sublink);
        if (MarketHelper.isAmazonDevice()) {
            String subLinkParsed = MarketHelper.toAmazonPath(subLink);
            // An empty conversion shows a toast instead of opening a link.
            if (subLinkParsed.length() > 0) {
                MarketHelper.openMarketLink(context, "amzn://apps/" + subLinkParsed, "http://www.amazon.com/gp/mas/dl/" + subLinkParsed);
            }
            else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
        else if (MarketHelper.isAlternateStore()) {
                                    String subLinkParsed = MarketHelper.getAlternateStoreLink(context, subLink);
            // A null or empty alternate link opens nothing and shows no message.
            if (subLinkParsed != null && !subLinkParsed.equals("")) {
                MarketHelper.openMarketLink(context, subLinkParsed, subLinkParsed);
            }
        }
        else {
            MarketHelper.openMarketLink(context, "market://" + subLink, (subLink.startsWith("details?") || subLink.startsWith("developer?")) ? "http://play.google.com/store/apps/" + subLink : (subLink.startsWith("dev?") ? "https://play.google.com/store/apps/" + subLink : "http://play.google.com/store/" + subLink));
        }
    }
}
