/*
 * Drives Analizer directly on an activity that was only created, so no Recorder runs; each
 * synthetic buffer goes through findPitch and showPitch, and the tests read the strip and gauge
 * that showPitch set. create must call initAnalizer before any hear, because the buffer size and
 * the lag range both come from the sample rate.
 */
package com.velmevel.basstunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioFormat;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// The analyzer's rules, from the buffers that Recorder hands on to what the tuner shows
@RunWith(RobolectricTestRunner.class)
public class AnalizerTest {
    private AudioTune _tuner;

    @Before
    public void create()
    {
        this._tuner = Robolectric.buildActivity(AudioTune.class).create().get();
        this._tuner._analizer.initAnalizer(44100, AudioFormat.CHANNEL_IN_MONO);
    }

    private void hear(short[] samples)
    {
        Analizer analizer = this._tuner._analizer;
        // At 44100 Hz only the first 3307 samples (44100 * 3 / 40) of the one-second buffer are
        // analyzed; idling the main looper makes sure showPitch, passed through runOnUiThread, has
        // run before the asserts.
        analizer.analizeRecord(samples, analizer.getAnalizeBufSize());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String note()
    {
        return this._tuner._notes._notes[this._tuner._notes._note];
    }

    @Test
    public void harmonicRichLowNoteGivesItsFundamental()
    {
        // a weak fundamental under strong harmonics, as a bass string sounds: B0, the lowest,
        // and D2, whose period fits twice in the lags searched
        this.hear(AudioTuneTest.tone(30.87, 8000, 0.3, 1, 0.8, 0.6, 0.4, 0.3));
        assertTrue(this._tuner._notes._active);
        assertEquals("B", this.note());
        assertEquals(30.87, this._tuner._display.getFToDraw(), 0.1);

        this.hear(AudioTuneTest.tone(73.42, 8000, 0.3, 1, 0.8, 0.6, 0.4, 0.3));
        assertEquals("D", this.note());
        assertEquals(73.42, this._tuner._display.getFToDraw(), 0.1);
    }

    @Test
    public void quietOrNoisyInputGivesNoPitch()
    {
        this.hear(AudioTuneTest.tone(55.0, 8000, 1));
        assertTrue(this._tuner._notes._active);
        this.hear(new short[44100]);
        assertFalse(this._tuner._notes._active);
        assertEquals(0, this._tuner._display.getFToDraw(), 0); // the needle greys

        // A sine of amplitude 60 has an RMS near 42, under MIN_RMS, so findPitch returns 0 before
        // correlating.
        this.hear(AudioTuneTest.tone(50.0, 60, 1)); // faint mains hum
        assertFalse(this._tuner._notes._active);

        java.util.Random random = new java.util.Random(1);
        short[] noise = new short[44100];
        for (int i = 0; i < noise.length; ++i)
            noise[i] = (short) (random.nextGaussian() * 4000);
        // Noise with a spread of 4000 passes the loudness check, but past the first dip its
        // correlation is expected to stay below MIN_CLARITY; the fixed seed makes it the same each
        // run.
        this.hear(noise); // loud, but no note in it
        assertFalse(this._tuner._notes._active);
    }

    @Test
    public void sharpAndFlatShowOnTheNeedle()
    {
        // G2 is 98 Hz, and 8 cents sharp is about 98.45 Hz, well within the quarter tone that
        // still counts as G.
        this.hear(AudioTuneTest.tone(98.0 * Math.pow(2, 8 / 1200.0), 8000, 1, 0.5));
        assertEquals("G", this.note());
        assertEquals(8, this._tuner._display.getNoteOffsetInCents(), 0.2);

        this.hear(AudioTuneTest.tone(98.0 * Math.pow(2, -8 / 1200.0), 8000, 1, 0.5));
        double cents = 0;
        for (int frame = 0; frame < 100; ++frame)
            cents = this._tuner._display.getNoteOffsetInCents();
        assertEquals(-8, cents, 0.2);
    }
}
