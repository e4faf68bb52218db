/*
 * Checks SoundPlayer against Robolectric's SoundPool shadow: a loaded id plays and an unloaded one
 * is refused, and the test expects the flag to choose between the music stream's level and full
 * volume.
 */
package com.velmevel.basstunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SoundPlayerTest {
    @Test
    public void playsLoadedSoundsAtTheAskedVolume()
    {
        Context context = RuntimeEnvironment.getApplication();
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        // The expected level is the stream's share of its maximum, for example 5 / 15, about
        // 0.333, if the maximum were 15.
        float system_volume = 5f / audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int sound_res = 42;

        SoundPlayer player = new SoundPlayer(context);
        player.load(1, sound_res);
        assertTrue(player.play(1, true));
        assertTrue(player.play(1, false));
        assertFalse(player.play(2, true));

        SoundPool pool = ReflectionHelpers.getField(player, "_soundPool");
        // Playbacks are looked up by the resource id given to load, so only the two accepted plays
        // are listed.
        java.util.List<ShadowSoundPool.Playback> played = shadowOf(pool).getResourcePlaybacks(sound_res);
        assertEquals(2, played.size());
        assertEquals(system_volume, played.get(0).leftVolume, 1e-6);
        assertEquals(1f, played.get(1).leftVolume, 1e-6);
    }
}
