// Microphone stand-in: the device is not here. Through Robolectric's ShadowAudioRecord it
// feeds 16-bit mono samples, looped, to each AudioRecord the app opens, paced like a
// microphone: a read of n samples takes about n / rate seconds.
package mic;

import android.media.AudioRecord;

import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Map;
import java.util.WeakHashMap;

public class Microphone implements ShadowAudioRecord.AudioRecordSourceProvider {
    private final short[] _samples;
    private final int _rate;
    // Robolectric asks on every read: one source a record, so that its samples go on
    private final Map<AudioRecord, Source> _sources = new WeakHashMap<AudioRecord, Source>();

    public Microphone(short[] samples, int rate)
    {
        this._samples = samples;
        this._rate = rate;
    }

    // the first channel of a 16-bit PCM WAV file
    public static Microphone fromWav(File file) throws IOException
    {
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        int channels = 1, rate = 44100;
        b.position(12);
        while (b.remaining() >= 8) {
            int id = b.getInt(), len = b.getInt(), at = b.position();
            if (id == 0x20746d66) { // "fmt "
                channels = b.getShort(at + 2);
                rate = b.getInt(at + 4);
            } else if (id == 0x61746164) { // "data"
                short[] samples = new short[Math.min(len, b.remaining()) / 2 / channels];
                for (int i = 0; i < samples.length; ++i)
                    samples[i] = b.getShort(at + 2 * i * channels);
                return new Microphone(samples, rate);
            }
            b.position(at + len + (len & 1));
        }
        throw new IOException("no samples in " + file);
    }

    // every AudioRecord opened from now on hears this microphone
    public void plugIn()
    {
        ShadowAudioRecord.setSourceProvider(this);
    }

    @Override
    public synchronized ShadowAudioRecord.AudioRecordSource get(AudioRecord record)
    {
        return this._sources.computeIfAbsent(record, r -> new Source(r.getSampleRate()));
    }

    private class Source implements ShadowAudioRecord.AudioRecordSource {
        private final int _recordRate;
        private double _pos = 0;

        Source(int recordRate)
        {
            this._recordRate = recordRate;
        }

        @Override
        public int readInShortArray(short[] data, int offset, int size, boolean isBlocking)
        {
            short[] samples = Microphone.this._samples;
            for (int i = 0; i < size; ++i) {
                data[offset + i] = samples[(int) this._pos];
                this._pos = (this._pos + (double) Microphone.this._rate / this._recordRate) % samples.length;
            }
            try {
                Thread.sleep(size * 1000L / this._recordRate);
            } catch (InterruptedException e) {
                return 0;
            }
            return size;
        }
    }
}
