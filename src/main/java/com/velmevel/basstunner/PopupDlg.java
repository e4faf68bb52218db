/*
 * A dialog that shows a fixed remote web page in a WebView; errors while setting up the layout or
 * starting the load are printed.
 */
package com.velmevel.basstunner;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.webkit.WebView;

public class PopupDlg extends Dialog {
    public PopupDlg(Context context)
    {
        super(context);
    }

    public WebView webView()
    {
        return this.findViewById(R.id.popupweb);
    }

    @Override
    public void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        try {
            this.setContentView(R.layout.popup);
            WebView web = this.webView();
            // JavaScript is enabled before the load so that the page's scripts run.
            web.getSettings().setJavaScriptEnabled(true);
            web.loadUrl("https://apps-vendor.example/newapps/popup.html");
        }
        catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
