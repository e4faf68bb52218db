package com.velmevel.basstunner;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.HashMap;

public class SoundPlayer
{
	private SoundPool _soundPool;
	private HashMap<Integer, Integer> _soundPoolMap;
	private AudioManager _audioManager;
	private Context _context;

	public SoundPlayer(Context context)
	{
		_context = context;
        _soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
		_soundPoolMap = new HashMap<Integer, Integer>();
		_audioManager = (AudioManager) _context.getSystemService(Context.AUDIO_SERVICE);
	}

	public boolean play(int soundID, boolean useSystemVolume)
	{
		boolean played = false;
		// Keys are the indexes given to load, not resource ids; an index never loaded returns
		// false without playing.
		Integer soundKey = _soundPoolMap.get(soundID);
		if (soundKey != null)
		{
			float volume = 1;
			if (useSystemVolume)
			{
				// Getting the user sound settings
				float actualVolume = _audioManager
						.getStreamVolume(AudioManager.STREAM_MUSIC);
				float maxVolume = _audioManager
						.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
				// Scales by the user's music volume, e.g. level 7 of max 15 gives about 0.47.
				volume = actualVolume / maxVolume;
			}
	
			// param1 soundID
			// param2 leftVolume [0.1 to 1.0]
			// param3 rightVolume [0..1.0]
			// param4 soundPriority
			// param5 soundLoop
			//      0: play once
			//      -1: Infinately
			//     !0: number to repeat
			// param6 rate
			//      0.5 : playback half-rate
			//	    1.0 : normal plaback rate
			//      2.0 : double speed playback
			int streamId = _soundPool.play(soundKey, volume, volume, 1, 0, 1f);
			// SoundPool returns stream id 0 when playback fails.
			played = streamId != 0;
		}
		return played; 
	}
	
	public void load(int soundIndex, int soundID)
	{
		// Reusing an index replaces its mapping to the new sample.
		_soundPoolMap.put(soundIndex, _soundPool.load(_context, soundID, 1));
	}	
}
