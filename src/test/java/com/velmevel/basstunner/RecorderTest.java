package com.velmevel.basstunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.AudioRecord;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

// Recorder's own rules: what it reads reaches the listener, after a read error and after a new
// start too, and a stop ends its threads
@RunWith(RobolectricTestRunner.class)
public class RecorderTest {
    /**
     * These are volatile because the test thread writes them and the Recorder threads read them.
     */
    private volatile int _readWait, _analysisWait;
    private int _reads = 0;
    /**
     * The counter is atomic because the listener counts on Recorder's thread while the test thread
     * reads it.
     */
    private final AtomicInteger _records = new AtomicInteger();

    @Test
    public void buffersReachTheListenerAndStopEndsTheThreads() throws Exception
    {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean isBlocking)
            {
                // Only the very first read of the test fails. The second start gets no error.
                if (RecorderTest.this._reads++ == 0)
                    return AudioRecord.ERROR; // the first read fails
                // Milliseconds are turned into nanoseconds; a wait of 0 does not park.
                LockSupport.parkNanos(RecorderTest.this._readWait * 1000000L);
                return size;
            }
        });
        Recorder recorder = new Recorder(new Recorder.RecListener() {
            public void initAnalizer(int sampleRate, int channelConfig)
            {
            }

            public int getAnalizeBufSize()
            {
                return Integer.MAX_VALUE; // more than a whole buffer
            }

            public void analizeRecord(short[] data, int dataSize)
            {
                RecorderTest.this._records.incrementAndGet();
                LockSupport.parkNanos(RecorderTest.this._analysisWait * 1000000L);
            }
        });
        // a microphone slower than the listener, then, started again, the other way round
        this.recordAndStop(recorder, 40, 0);
        this.recordAndStop(recorder, 0, 5);
    }

    private void recordAndStop(Recorder recorder, int readWait, int analysisWait) throws InterruptedException
    {
        this._readWait = readWait;
        this._analysisWait = analysisWait;
        int before = this._records.get();
        recorder.startRecording();
        // The loop waits for 3 more buffers than before this start.
        for (int i = 0; i < 100 && this._records.get() < before + 3; ++i)
            Thread.sleep(5); // half a second: a read error costs a read, not a stall
        assertTrue(this._records.get() >= before + 3);
        recorder.stop();
        // Every Recorder thread still alive, from either start, must end within 2 s of stop.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof Recorder.RecThread || thread instanceof Recorder.AnalizeThread) {
                thread.join(2000);
                assertFalse(thread.isAlive());
            }
        }
    }
}
