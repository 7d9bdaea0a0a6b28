/*
 * Opens a store page named by a string resource, choosing the link form from which store
 * MarketLinks reports. Amazon and Google Play both get an app-scheme URI plus a web URL, while
 * another store gets the one link MarketLinks finds.
 */
package com.gallavo.naruto.ringtones.offline;

import android.content.Context;
import android.widget.Toast;

public class Market247106
{
    public Market247106()
    {
    }

    public void runIntent(Context context)
    {
        Context applicationContext = context.getApplicationContext();
        String sublink = applicationContext.getResources().getString(R.string.Market247106_sublink);
        if(MarketLinks.isAmazon())
        {
            String amazonId = MarketLinks.getStoreId(sublink);
            
            // An empty store id opens nothing and shows a short error toast instead.
            if(amazonId.length() > 0)
            {
                MarketLinks.openLink(context, "amzn://apps/".concat(amazonId), "http://www.amazon.com/gp/mas/dl/".concat(amazonId));
            } else
            {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else
        if(MarketLinks.isOtherStore())
        {
            String storeLink = MarketLinks.findStoreLink(context, sublink);
            // A null or empty link opens nothing and shows no message.
            if(storeLink != null && !storeLink.equals(""))
                MarketLinks.openLink(context, storeLink, storeLink);
        } else
        {
            String webLink;
            if(sublink.startsWith("details?") || sublink.startsWith("developer?"))
                webLink = "http://play.google.com/store/apps/" + sublink;
            else
            if(sublink.startsWith("dev?"))
                webLink = "https://play.google.com/store/apps/" + sublink;
            else
                webLink = "http://play.google.com/store/" + sublink;
            MarketLinks.openLink(context, "market://" + sublink, webLink);
        }
    }
}
