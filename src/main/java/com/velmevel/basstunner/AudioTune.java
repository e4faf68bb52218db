package com.velmevel.basstunner;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import store.AppStore;

public class AudioTune extends Activity {
    protected static final String PRO_PRODUCT = "pro";
    protected static final int MENU_GOPRO = 1;
    protected static final int MENU_MOREAPPS = 2;

    // what the store tells of the Pro product
    public static class ProductInfo {
        public String _proPrice = null; // price text, null until the store gives one
    }

    public ProductInfo _productInfo = new ProductInfo();
    protected AppStore _store = new AppStore();
    protected Notes _notes = new Notes();
    protected Display _display = new Display();
    protected TunerView _tunerView = null;
    /**
     * The Analizer only keeps the activity; it calls back through runOnUiThread.
     */
    protected Analizer _analizer = new Analizer(this);
    protected Recorder _recorder = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this._tunerView = new TunerView(this);
        this.setContentView(this._tunerView);
        // Read once at creation. GoProDialog uses _productInfo, and null means no price is shown.
        this._productInfo._proPrice = this._store.getPrice(PRO_PRODUCT);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Each resume gets a new Recorder and so a new AudioRecord. onPause stops it and drops it.
        this._recorder = new Recorder(this._analizer);
        this._recorder.startRecording();
    }

    @Override
    protected void onPause()
    {
        // Stopping before super.onPause ends the recording while the activity is still whole.
        this._recorder.stop();
        this._recorder = null;
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        menu.add(Menu.NONE, MENU_GOPRO, Menu.NONE, R.string.gopro);
        menu.add(Menu.NONE, MENU_MOREAPPS, Menu.NONE, R.string.moreapps);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
            case MENU_GOPRO:
                new GoProDialog(this).show();
                return true;
            case MENU_MOREAPPS:
                new PopupDlg(this).show();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // Buy in GoProDialog: asks the store for Pro; an unpaid answer leaves the app as it is
    public void startPurchase()
    {
        // The result is ignored; an unpaid answer changes nothing here.
        this._store.purchase(this, PRO_PRODUCT);
    }

    // Show the analyzer's result (on the UI thread)
    // f: measured frequency, 0 when there is no pitch
    protected void showPitch(double f)
    {
        if (f > 0) {
            // half tones from A4 = 440 Hz to the nearest note
            int n = (int) Math.round(12 * Math.log(f / 440) / Math.log(2));
            double note_f = 440 * Math.pow(2, n / 12.0);
            // Java's % keeps the sign, so n % 12 is in -11..11 and + 21 makes it positive. n = -26
            // gives (-2 + 21) % 12 = 7, and A4 (n = 0) gives 9.
            String note = this._notes._notes[(n % 12 + 21) % 12];
            // the frequencies nearest to this note: a quarter tone each side
            this._display.setNote(note_f, note_f * (Math.pow(2, 1 / 24.0) - Math.pow(2, -1 / 24.0)), note);
            this._notes.setNote(note);
        }
        // This runs for f == 0 too, so the display and the note strip go inactive when there is no
        // pitch.
        this._display.setF(f);
        this._notes.setActive(f > 0);
        this._tunerView.invalidate();
    }

    // the tuner screen: the note strip above the cents gauge
    protected class TunerView extends View {
        public TunerView(Context context)
        {
            super(context);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh)
        {
            // The top sixth of the height is the note strip; the gauge takes the rest.
            int strip = h / 6;
            AudioTune.this._notes.setBounds(new Rect(0, 0, w, strip));
            AudioTune.this._display.setBounds(new Rect(0, strip, w, h));
        }

        @Override
        protected void onDraw(Canvas canvas)
        {
            AudioTune.this._notes.draw(canvas);
            AudioTune.this._display.draw(canvas);
            // Redraws keep coming only while a frequency is shown, and stop once it is 0.
            if (0 != AudioTune.this._display.getFToDraw())
                this.invalidate(); // the needle eases to its target frame by frame
        }
    }
}
