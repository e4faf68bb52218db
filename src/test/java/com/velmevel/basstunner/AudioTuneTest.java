package com.velmevel.basstunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioRecord;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import mic.Microphone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import store.AppStore;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AudioTuneTest {
    private ActivityController<AudioTune> _controller;
    private AudioTune _tuner;

    @Before
    public void start()
    {
        new Microphone(new short[1], 44100).plugIn();
        this._controller = Robolectric.buildActivity(AudioTune.class).setup();
        this._tuner = this._controller.get();
    }

    @After
    public void close()
    {
        this._controller.pause().stop().destroy();
    }

    @Test
    public void startShowsTheTunerAndReadsTheMicrophone()
    {
        AudioTune.TunerView view = this._tuner._tunerView;
        assertTrue(view.isShown());
        Bitmap screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(screen));
        // The gauge begins h / 6 from the top, so a point two pixels above the bottom lies in it
        // and is opaque dark grey, while the strip's corner stays fully transparent.
        assertEquals(0xFF202020, screen.getPixel(2, view.getHeight() - 2)); // the gauge's background
        assertEquals(0, screen.getPixel(2, 2)); // the strip above it
        // _audioRecord is private to Recorder, so it is read by reflection.
        AudioRecord record = ReflectionHelpers.getField(this._tuner._recorder, "_audioRecord");
        assertEquals(AudioRecord.RECORDSTATE_RECORDING, record.getRecordingState());
    }

    @Test
    public void tuneShowsTheNearestNoteAndGoesOnAfterPauseAndResume() throws Exception
    {
        AudioRecord silent = ReflectionHelpers.getField(this._tuner._recorder, "_audioRecord");
        // Pausing stops and drops the Recorder; plugging in the tone before resume means the new
        // Recorder that onResume makes reads it.
        this._controller.pause();
        assertEquals(AudioRecord.RECORDSTATE_STOPPED, silent.getRecordingState());

        // 98 Hz raised 10 cents is about 98.57 Hz; the second harmonic weighs most, as on a bass
        // string.
        new Microphone(tone(98.0 * Math.pow(2, 10 / 1200.0), 8000, 0.5, 1, 0.5), 44100).plugIn();
        this._controller.resume();
        // Recorder analyzes on its own threads, so waitFor polls until showPitch has marked the
        // strip active.
        waitFor(() -> this._tuner._notes._active);
        assertEquals("G", this._tuner._notes._notes[this._tuner._notes._note]);
        assertEquals(98.57, this._tuner._display.getFToDraw(), 0.05);
        assertEquals(10, this._tuner._display.getNoteOffsetInCents(), 0.2);
    }

    @Test
    public void goProShowsTheOfferAndBuyAsksTheStore()
    {
        String[] asked = {null};
        // Swapping _store after onCreate leaves the price already read as null; the subclass only
        // notes which product was asked and keeps the stub's unpaid answer.
        this._tuner._store = new AppStore() {
            @Override
            public boolean purchase(Activity activity, String productId)
            {
                asked[0] = productId;
                return super.purchase(activity, productId);
            }
        };
        GoProDialog dialog = (GoProDialog) this.choose(AudioTune.MENU_GOPRO, "Go Pro");
        assertTrue(dialog.isShowing());
        assertTrue(text(dialog, R.id.proinfo_text0).contains("listens to your bass"));
        assertTrue(text(dialog, R.id.proinfo_text1).contains("Bass Tuner Pro"));
        assertFalse(text(dialog, R.id.proinfo_text1).contains("USD")); // the store gave no price
        assertTrue(text(dialog, R.id.proinfo_text2).contains("Thank you"));

        // The store was asked for the price only in onCreate, so the price is set on _productInfo
        // directly before the next dialog is made.
        this._tuner._productInfo._proPrice = "2.99 USD";
        dialog = (GoProDialog) this.choose(AudioTune.MENU_GOPRO, "Go Pro");
        assertTrue(text(dialog, R.id.proinfo_text1).contains("2.99 USD"));
        dialog.buyBtn().performClick();
        assertEquals(AudioTune.PRO_PRODUCT, asked[0]);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void moreAppsOpensTheVendorsPage()
    {
        PopupDlg dialog = (PopupDlg) this.choose(AudioTune.MENU_MOREAPPS, "More apps");
        assertTrue(dialog.isShowing());
        WebView web = dialog.webView();
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertEquals("https://apps-vendor.example/newapps/popup.html", shadowOf(web).getLastLoadedUrl());
    }

    // the options menu's entry, chosen as the framework does
    private android.app.Dialog choose(int id, String title)
    {
        Menu menu = new RoboMenu(this._tuner);
        this._tuner.onCreateOptionsMenu(menu);
        // onCreateOptionsMenu adds exactly the Go Pro and More apps entries, so an extra or
        // missing entry fails here.
        assertEquals(2, menu.size());
        MenuItem item = menu.findItem(id);
        assertEquals(title, item.getTitle().toString());
        this._tuner.onOptionsItemSelected(item);
        // Robolectric keeps the dialog shown last, which is the one onOptionsItemSelected just
        // opened.
        return ShadowDialog.getLatestDialog();
    }

    private static String text(android.app.Dialog dialog, int id)
    {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException
    {
        // At most 200 rounds of 50 ms, about ten seconds; each round idles the main looper so work
        // passed to the UI thread runs.
        for (int i = 0; i < 200 && !done.getAsBoolean(); ++i) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    // one second of a tone at 44.1 kHz: the fundamental f and its harmonics, with these weights
    static short[] tone(double f, double amplitude, double... weights)
    {
        short[] samples = new short[44100];
        double sum = 0;
        // Dividing by the sum of the weights keeps the mix within plus or minus amplitude, so 8000
        // fits a short; tone(55, 8000, 1) gives 8000 * sin(2 * PI * 55 * i / 44100).
        for (double w : weights)
            sum += w;
        for (int i = 0; i < samples.length; ++i) {
            double v = 0;
            for (int k = 0; k < weights.length; ++k)
                v += weights[k] * Math.sin(2 * Math.PI * f * (k + 1) * i / 44100);
            samples[i] = (short) (amplitude * v / sum);
        }
        return samples;
    }
}
