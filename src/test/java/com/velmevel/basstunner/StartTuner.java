package com.velmevel.basstunner;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import mic.Microphone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

// The README's start command (not one of the tests): launches AudioTune in Robolectric, the
// host here, with the microphone stand-in playing -Dwav=FILE (silence without it), shows the
// screen's frames for a few seconds, prints what the tuner shows and saves it as target/tuner.png.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTuner {
    @Test
    public void run() throws Exception
    {
        String wav = System.getProperty("wav");
        (wav == null ? new Microphone(new short[1], 44100) : Microphone.fromWav(new File(wav))).plugIn();
        AudioTune tuner = Robolectric.buildActivity(AudioTune.class).setup().get();
        View screen = tuner.getWindow().getDecorView();
        Bitmap frame = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        // 200 frames of 20 ms make 4 seconds.
        for (int i = 0; i < 200; ++i) { // 4 seconds of 20 ms frames
            // The real sleep lets the Recorder threads read and analyse. idleFor then runs what
            // they posted to the main looper.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // Each frame overwrites the bitmap, so only the last one is saved.
            screen.draw(new Canvas(frame));
        }
        Notes notes = tuner._notes;
        System.out.println("note strip: " + notes._notes[notes._note] + (notes._active ? " (active)" : " (inactive)"));
        System.out.printf("measured:   %.2f Hz%n", tuner._display.getFToDraw());
        System.out.printf("needle:     %+.1f cents%n", tuner._display.getNoteOffsetInCents());
        // FileOutputStream throws if the target folder does not exist.
        try (FileOutputStream png = new FileOutputStream("target/tuner.png")) {
            frame.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        System.out.println("screen:     target/tuner.png");
    }
}
