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
        // Store checks run in order: Amazon first, then another store, else Google Play.
        if(MarketLinks.isAmazon())
        {
            String amazonId = MarketLinks.getStoreId(sublink);
            
            // An empty id shows a message instead of opening a link.
            if(amazonId.length() > 0)
            {
                MarketLinks.openLink(context, "amzn://apps/".concat(amazonId), "http://www.amazon.com/gp/mas/dl/".concat(amazonId));
            } else
            {
                Toast.makeText(context, R.string.unable_to_open_market_link, 0).show();
            }
        } else
        if(MarketLinks.isOtherStore())
        {
            String s2 = MarketLinks.findStoreLink(context, sublink);
            // With no link found, nothing opens and no message appears.
            if(s2 != null && !s2.equals(""))
                MarketLinks.openLink(context, s2, s2);
        } else
        {
            String s3;
            // The prefix picks the web path: "details?id=x" maps to store/apps/details?id=x.
            if(sublink.startsWith("details?") || sublink.startsWith("developer?"))
                s3 = (new StringBuilder("http://play.google.com/store/apps/")).append(sublink).toString();
            else
            if(sublink.startsWith("dev?"))
                s3 = (new StringBuilder("https://play.google.com/store/apps/")).append(sublink).toString();
            else
                s3 = (new StringBuilder("http://play.google.com/store/")).append(sublink).toString();
            MarketLinks.openLink(context, (new StringBuilder("market://")).append(sublink).toString(), s3);
        }
    }
}
