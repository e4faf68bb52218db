/*
 * Captures mono microphone audio on one thread and hands fixed-size chunks to a listener on a
 * second thread. startRecording picks a working sample rate and encoding, calls the listener's
 * initAnalizer, starts the AudioRecord and launches the recording thread. That thread fills slots
 * of a ten-slot ring of DataBuffer arrays and, after the first full chunk, starts the analysis
 * thread, which passes each filled slot to analizeRecord and frees it. The threads coordinate
 * through the slot flags, the two ring indexes and the _isRecording and _analizing flags, waiting
 * by polling in 5 ms steps; stop clears both flags so both loops end.
 */
package com.velmevel.basstunner;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

public class Recorder {

	private static final int RECORDER_CHANNELS = AudioFormat.CHANNEL_IN_MONO;

	private static int RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;

	/**
	 * Static, so it is shared by all instances; createRecorder overwrites it with whichever rate
	 * succeeded, and that value is what initAnalizer receives.
	 */
	protected static int RECORDER_SAMPLERATE = 22050;
	
	
	private AudioRecord _audioRecord = null;
	private int _bufferSize = 0;
	/**
	 * Samples per chunk handed to the listener, read from the listener and capped at _bufferSize
	 * so a chunk always fits in one ring slot.
	 */
	private int _analizeBufferSize = 0;
	
	private boolean _isRecording = false;
	
	protected short[] _soundData = null;
	/**
	 * One field suffices because every published chunk has the same length, _analizeBufferSize.
	 */
	protected int _soundDataSize = 0;
	protected Object _analizeSinch = new Object();
	protected Object _analizeNotify = new Object();
	
	private boolean _analizing = false;
	
	private static final int BUFER_LEN_IN_MILISECONDS = 80; 
	
	private AnalizeThread _analizeThread = null;
	
	private DataBufersManager _dataBuffersManager = null;
	
	private RecListener _listener = null;

	
	/**
	 * initAnalizer runs once per startRecording before capture begins, getAnalizeBufSize is read
	 * once when the recording thread starts, and analizeRecord runs on the analysis thread with a
	 * ring array that is refilled after it is consumed.
	 */
	public interface RecListener {
		public void initAnalizer(int sampleRate, int channelConfig);
		public int getAnalizeBufSize();
		public void analizeRecord(short[] data, int dataSize);
	}
	

	public Recorder(RecListener listener) {
		_listener = listener;
	}
	
	/**
	 * Failures from the listener are swallowed so recording still starts.
	 */
	protected void init() {
		try {
			_listener.initAnalizer(RECORDER_SAMPLERATE, RECORDER_CHANNELS);
		} catch (Throwable thr) {
		}
	}

	
	protected void recordData() {
		
		int offset = 0;

		short[] destBuf = null;
		short[] sourceBuf = new short[_bufferSize];
		
		destBuf = _dataBuffersManager.getNextFreeDataBufer();
		
		// Example: a listener asking for 4096 samples at 22050 Hz, where _bufferSize is 1764, gets
		// chunks of 1764.
		_analizeBufferSize = _listener.getAnalizeBufSize();
		if (_analizeBufferSize > _bufferSize) {
			_analizeBufferSize = _bufferSize; 
		}
		
		
		while (_isRecording) {
			
			try {
				int count = _bufferSize;
				offset = 0;
				int len = 0;
				// offset plus count stays equal to _bufferSize, so the copy never runs past the
				// end of destBuf; reads returning zero or an error code copy nothing and are
				// retried.
				while (count > 0) {
					len = _audioRecord.read(sourceBuf, 0, count);
					if (len > 0) {
						System.arraycopy(sourceBuf, 0, destBuf, offset, len);
						offset += len;
						count -= len;
					}
					// A full chunk is published, a fresh slot is taken (blocking if all ten are
					// unconsumed), and the analysis thread is started if it is not already
					// running.
					if (offset >= _analizeBufferSize) {
						_dataBuffersManager.bufferFilled();
						destBuf = _dataBuffersManager.getNextFreeDataBufer();
						count = _bufferSize;
						offset = 0;
						_soundDataSize = _analizeBufferSize;
						startAnalize();
					}
				}
				if (offset >= _analizeBufferSize) {
					_soundDataSize = _analizeBufferSize;
					_dataBuffersManager.bufferFilled();
					destBuf = _dataBuffersManager.getNextFreeDataBufer();
					startAnalize();
				}
			} catch (Throwable thr) {
				thr.printStackTrace();
			}
		}
	}
	
	protected void analizeData() {
		// The monitor is held for the whole loop, so waitAnalize cannot enter it until this loop
		// has ended.
		synchronized (_analizeNotify) {
			try {
				while (_analizing) {
					_soundData = _dataBuffersManager.getNextDataBufer();
					// A null slot means analysis was stopped while waiting, so the loop ends.
					if (_soundData != null) {
						_listener.analizeRecord(_soundData, _soundDataSize);
						_dataBuffersManager.consumeBuffer();
					} else {
						if (_analizing == false) {
							break;
						}
					}
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
	
			// Wakes any thread in waitAnalize once the loop has ended.
			_analizeNotify.notifyAll();
		}
	}
	
	public void startRecording(){
		
		// Must exist before createRecorder, which allocates the ring slots through it.
		_dataBuffersManager = new DataBufersManager();
		
		createRecorder();
		if (_audioRecord == null) {
			// No sample rate and encoding combination worked, so no thread is started.
			return;
		}

		init();
		
		_audioRecord.startRecording();
		
		_isRecording = true;

		//start thread
		(new RecThread()).start();
	}

	protected class RecThread extends Thread {

		public RecThread() {
			super(new RecRunnable());
		}
	}

	protected class RecRunnable  implements Runnable {
		
 		public void run() {
			recordData();
		}
	}

	protected class AnalizeThread extends Thread {

		public AnalizeThread() {
			super(new AnalizeRunnable());
		}
	}

	protected class AnalizeRunnable  implements Runnable {
		
 		public void run() {
			analizeData();
		}
	}

	// tries sample rate / encoding combinations until one gives an initialized recorder, else leaves none
	private void createRecorder() {
		
		 // Tries 44100 and 22050 Hz at 16-bit first, then falls back through lower rates, trying
		 // 16-bit before 8-bit at each.
		 for (int i = 0; i < 12; i++) {
            try {
	            switch (i) {
	            case 0:
	            	RECORDER_SAMPLERATE = 44100;
	            	RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
	            	break;
	            case 1:
	            	RECORDER_SAMPLERATE = 22050;
	            	RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
	            	break;
	            case 2:
	            	RECORDER_SAMPLERATE = 44100;
	            	RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_8BIT;
	            	break;
	            case 3:
	            	RECORDER_SAMPLERATE = 32000;
	            	RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
	            	break;
	            case 4:
	            	RECORDER_SAMPLERATE = 32000;
	            	RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_8BIT;
	            	break;
	            case 5:
	            	RECORDER_SAMPLERATE = 22050;
	            	RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_8BIT;
	            	break;
	            case 6:
	            	RECORDER_SAMPLERATE = 16000;
	            	RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
	            	break;
	            case 7:
	            	RECORDER_SAMPLERATE = 16000;
	            	RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_8BIT;
	            	break;
	            case 8:
	            	RECORDER_SAMPLERATE = 11025;
	            	RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
	            	break;
	            case 9:
	            	RECORDER_SAMPLERATE = 11025;
	            	RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_8BIT;
	            	break;
	            case 10:
	            	RECORDER_SAMPLERATE = 8000;
	            	RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
	            	break;
	            case 11:
	            	RECORDER_SAMPLERATE = 8000;
	            	RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_8BIT;
	            	break;
	            }
	            // Example: 44100 Hz gives 44100 * 80 / 1000 = 3528 samples; if the platform
	            // minimum is larger, twice that minimum is used instead.
	            _bufferSize = (RECORDER_SAMPLERATE * BUFER_LEN_IN_MILISECONDS / 1000); //80 mseconds
	            int minBufferSize = AudioRecord.getMinBufferSize(RECORDER_SAMPLERATE,
	            		RECORDER_CHANNELS,
	            		RECORDER_AUDIO_ENCODING);
	            if (_bufferSize < minBufferSize) {
	            	_bufferSize = minBufferSize * 2;
	            }

	            _audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
	            		RECORDER_SAMPLERATE, RECORDER_CHANNELS,
	            		RECORDER_AUDIO_ENCODING, _bufferSize);
            
	        	// Only an initialized recorder is kept; a constructor exception or an
	        	// uninitialized state moves on to the next combination.
	        	if (_audioRecord.getState() == AudioRecord.STATE_INITIALIZED ) {
	        		_dataBuffersManager.initDataBufers(_bufferSize);
	        		return;
	            }
            } catch (Throwable thr) {
            	continue;
            }
	    }
		// Signals startRecording that every combination failed.
		_audioRecord = null;
	}

	
	
	private void stopRecording(){
		if(null == _audioRecord){
			return;
		}

		// Clearing both flags first lets the polling waits in DataBufersManager and both thread
		// loops exit.
		_isRecording = false;
		_analizing = false;
		_audioRecord.stop();
		_audioRecord.release();
		_audioRecord = null;
		_dataBuffersManager = null;
		_analizeThread = null;
	}
	
	public void stop(){
		
		stopRecording();
	}

	private void startAnalize() {
		// Only the first published chunk starts a thread; stopRecording nulls the field so a later
		// startRecording can start a new one.
		if (_analizeThread != null) {
			return;
		}
		if (_isRecording == false) {
			return;
		}
		synchronized (_analizeSinch) {
			_analizing = true;
			_analizeThread = new AnalizeThread();
			_analizeThread.start();
		}
	}

	private void waitAnalize() {
		synchronized (_analizeNotify) {
			while (_analizing) {
				try {
					// Rechecks the flag at least every 2 seconds even without a notify.
					_analizeNotify.wait(2000);
				} catch (InterruptedException e) {
				}
			}
		}
	}
	
	private boolean isAnalizing() {
		synchronized (_analizeSinch) {
			return _analizing;
		}
	}

	/**
	 * A ten-slot ring where the recording thread fills at _dataBufersFillPoint and the analysis
	 * thread reads at _dataBufersPoint; a slot's _state flag tells whether it holds data not yet
	 * analyzed.
	 */
	protected class DataBufersManager {
		
		protected int _dataBufersCount = 10;
		protected int _dataBufersPoint = 0;
		protected int _dataBufersFillPoint = 0;
		protected DataBuffer[] _dataBufers = new DataBuffer[_dataBufersCount];
		
		protected Object _synch = new Object();
		
		protected void shortWait() {
			synchronized (_synch) {
				try {
					_synch.wait(5);
				} catch (InterruptedException e) {
				}
			}
		}
		
		protected void freeDataBufers() {
			_dataBufersPoint = 0;
			_dataBufersFillPoint = 0;
			for (int i = 0; i < _dataBufersCount; i++) {
				_dataBufers[i] = null;
			}
		}
		
		protected short[] getNextDataBufer() {
			if (_analizing == false) {
				return null;
			}
			DataBuffer buf = _dataBufers[_dataBufersPoint];
			// Polls until the recording thread publishes this slot or analysis is stopped.
			while (!buf._state && _analizing) {
				shortWait();
			}
			return buf._state ? buf._buf : null;
		}

		protected short[] getNextFreeDataBufer() {
			DataBuffer buf = _dataBufers[_dataBufersFillPoint];
			// When all ten slots are unconsumed, recording waits here until the analyzer frees
			// one; if recording stops meanwhile, the still-filled array is returned.
			while (buf._state && _isRecording) {
				shortWait();
			}
			return buf._buf;
		}
		
		protected void consumeBuffer() {
			// Frees the slot for the recording thread, then advances with wraparound from 9 to 0.
			_dataBufers[_dataBufersPoint]._state = false;
			_dataBufersPoint++;
			if (_dataBufersPoint >= _dataBufersCount) {
				_dataBufersPoint = 0;
			}
		}

		protected void bufferFilled() {
			_dataBufers[_dataBufersFillPoint]._state = true;
			_dataBufersFillPoint++;
			if (_dataBufersFillPoint >= _dataBufersCount) {
				_dataBufersFillPoint = 0;
			}
		}

		/**
		 * Example: at 22050 Hz this allocates ten arrays of 1764 shorts.
		 */
		protected void initDataBufers(int bufferSize) {
			freeDataBufers();
			for (int i = 0; i < _dataBufersCount; i++) {
				_dataBufers[i] = new DataBuffer(bufferSize);
			}
		}

	}
	
	protected static class DataBuffer {

		protected short[] _buf = null;
		/**
		 * True from bufferFilled until consumeBuffer, meaning the slot holds a chunk waiting for
		 * analysis.
		 */
		protected boolean _state = false;

		public DataBuffer(int size) {
			_buf = new short[size];
			_state = false;
		}

	}


}
