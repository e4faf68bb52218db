/*
 * A dialog that fills three text blocks with HTML read from raw resources and adds the activity's
 * price to the middle block. Its buy button starts a purchase in the owning activity and then
 * closes the dialog. The activity is reached through a weak reference, so every use must allow for
 * it being gone.
 */
package com.velmevel.basstunner;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Html;
import android.text.util.Linkify;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;

public class GoProDialog extends Dialog implements View.OnClickListener {
    /**
     * Weak so that the dialog does not keep the activity alive; activity() returns null once it is
     * collected or if none was passed.
     */
    private WeakReference<AudioTune> _activityRef = null;

    public GoProDialog (AudioTune activity)
    {
        super(activity, R.style.FullHeightDialog);
        if (null != activity)
            this._activityRef = new WeakReference<AudioTune>(activity);
    }

    private AudioTune activity()
    {
        if (null == this._activityRef)
            return null;

        return this._activityRef.get();
    }

    @Override
    public void onCreate (Bundle savedInstanceState)
    {
        // If any step fails, the exception is printed and the blocks and the button listener after
        // it stay unset.
        try {
            this.setContentView(R.layout.gopro);

            AudioTune context = this.activity();
            TextView first_block = findViewById(R.id.proinfo_text0);
            String txt = readRawTextFile(R.raw.gopro0);
            first_block.setText(Html.fromHtml(txt));
            first_block.setLinkTextColor(0xFFF5B23D);
            first_block.setTextColor(0xFFBBBBBB);
            // Linkify runs after the HTML is set, so plain web, email and phone text also becomes
            // clickable.
            Linkify.addLinks(first_block, Linkify.ALL);

            TextView pro_block = findViewById(R.id.proinfo_text1);
            txt = readRawTextFile(R.raw.gopro1);
            // When the activity's product info has a price, it is appended to the middle block as
            // a heading before the HTML is parsed.
            if (null != context._productInfo._proPrice) {
                String price_text = context._productInfo._proPrice;
                txt += "<h3>" + price_text + "</h3><br>";
            }
            pro_block.setText(Html.fromHtml(txt));
            pro_block.setLinkTextColor(0xFFF5B23D);
            pro_block.setTextColor(0xFFDDDDDD);
            Linkify.addLinks(pro_block, Linkify.ALL);

            TextView last_block = findViewById(R.id.proinfo_text2);
            txt = readRawTextFile(R.raw.gopro2);
            last_block.setText(Html.fromHtml(txt));
            last_block.setLinkTextColor(0xFFF5B23D);
            last_block.setTextColor(0xFFBBBBBB);
            Linkify.addLinks(last_block, Linkify.ALL);

            this.buyBtn().setOnClickListener(this);
        }
        catch (Throwable e) {
            e.printStackTrace();
        }
    }

    protected Button buyBtn()
    {
        return this.findViewById(R.id.buybtn);
    }

    public String readRawTextFile(int id)
    {
        try {
            // Lines are joined with no separator, so line breaks in the resource are lost and the
            // layout relies on the HTML tags; any failure, including a missing activity, returns
            // null.
            InputStream inputStream = this.activity().getResources().openRawResource(id);
            InputStreamReader in = new InputStreamReader(inputStream);
            BufferedReader buf = new BufferedReader(in);
            String line;
            StringBuilder text = new StringBuilder();
            while ((line = buf.readLine()) != null)
                text.append(line);

            return text.toString();
        }
        catch (Throwable e ) {}

        return null;
    }

    @Override
    public void onClick(View view)
    {
        if (null == view)
            return;

        try {
            // The button is looked up again and compared by identity with the clicked view.
            if (view == this.buyBtn()) {
                AudioTune activity = this.activity();
                // If the activity has been collected, the click does nothing and the dialog stays
                // open.
                if (null == activity)
                    return;

                // The purchase is started before the dialog is dismissed.
                activity.startPurchase();
                this.dismiss();
            }
        }
        catch (Throwable e) {}
    }
}
