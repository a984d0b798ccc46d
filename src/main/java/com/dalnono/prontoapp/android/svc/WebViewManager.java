/*
 * Opens a URL in the app's own WebViewActivity by starting it from the given context with the
 * address in the "webURL" extra. The second overload also passes a page name in "webPageName".
 */
package com.dalnono.prontoapp.android.svc;

import android.content.Context;
import android.content.Intent;

import com.dalnono.prontoapp.android.view.WebViewActivity;

public class WebViewManager {

    public static void openURL(Context ctx, String url) {
        Intent theIntent = new Intent(ctx, WebViewActivity.class);
        theIntent.putExtra("webURL", url);
        ctx.startActivity(theIntent);
    }
    
    public static void openURL(Context ctx, String url, String pageName) {
        Intent theIntent = new Intent(ctx, WebViewActivity.class);
        theIntent.putExtra("webURL", url).putExtra("webPageName", pageName);
        ctx.startActivity(theIntent);
    }
}
