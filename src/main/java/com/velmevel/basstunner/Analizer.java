package com.velmevel.basstunner;

// Finds the fundamental frequency of each buffer that Recorder hands on, by the
// normalized autocorrelation of the samples (McLeod's NSDF), and shows it on the tuner.
public class Analizer implements Recorder.RecListener {
    /**
     * Every lag searched is under 44100 / 30 = 1470 samples at 44.1 kHz, so no pitch below 30 Hz
     * is looked for.
     */
    protected static final double MIN_F = 30.0;      // B0 is 30.87 Hz
    protected static final double MAX_F = 400.0;     // G4 is 392 Hz
    /**
     * The limit is in raw 16-bit sample units and is compared with the buffer's RMS.
     */
    protected static final double MIN_RMS = 150.0;   // quieter than this is not playing
    protected static final double MIN_CLARITY = 0.6; // lower correlation is noise
    protected static final double PEAK_SHARE = 0.9;  // the first peak this close to the highest is the period

    private AudioTune _activity;
    private int _sampleRate = 0;

    public Analizer(AudioTune activity)
    {
        this._activity = activity;
    }

    public void initAnalizer(int sampleRate, int channelConfig)
    {
        this._sampleRate = sampleRate;
    }

    // 75 ms: less than the 80 ms that Recorder reads, over two periods of B0
    public int getAnalizeBufSize()
    {
        // At 44100 Hz this gives 132300 / 40 = 3307 samples, because integer division drops the
        // .5.
        return this._sampleRate * 3 / 40;
    }

    public void analizeRecord(short[] data, int dataSize)
    {
        final double f = this.findPitch(data, dataSize);
        // f is final so the lambda can capture it. showPitch touches views, so it must run on the
        // UI thread and not on the thread that calls this.
        this._activity.runOnUiThread(() -> this._activity.showPitch(f));
    }

    // fundamental frequency in Hz, 0 when there is none
    protected double findPitch(short[] data, int size)
    {
        double energy = 0;
        for (int i = 0; i < size; ++i)
            energy += (double) data[i] * data[i];
        // size is tested first, so an empty buffer never divides by zero.
        if (size == 0 || Math.sqrt(energy / size) < MIN_RMS)
            return 0;

        // At 44.1 kHz with 3307 samples this is min(1470, 1653) = 1470. Capping at size / 2 keeps
        // at least half the window overlapping at every lag.
        int max_lag = Math.min((int) (this._sampleRate / MIN_F), size / 2);
        // The two extra slots let nsdf[lag + 1] be read at lag == max_lag.
        double[] nsdf = new double[max_lag + 2];
        for (int lag = 0; lag < nsdf.length; ++lag) {
            double acf = 0, m = 0;
            for (int i = 0; i + lag < size; ++i) {
                acf += (double) data[i] * data[i + lag];
                m += (double) data[i] * data[i] + (double) data[i + lag] * data[i + lag];
            }
            nsdf[lag] = (m > 0) ? 2 * acf / m : 0;
        }

        // past the peak at lag 0, take the first peak close to the highest
        int lag = 1;
        // This skips the peak at lag 0 by walking until nsdf first drops to 0 or below. If it
        // never does, lag ends at max_lag.
        while (lag < max_lag && nsdf[lag] > 0)
            ++lag;
        double highest = 0;
        for (int i = lag; i <= max_lag; ++i)
            highest = Math.max(highest, nsdf[i]);
        if (highest < MIN_CLARITY)
            return 0;
        // This always stops by max_lag: highest >= 0.6 is reached at some index there, and it
        // passes 0.9 * highest.
        while (nsdf[lag] < PEAK_SHARE * highest)
            ++lag;
        // The climb stops at max_lag, so lag + 1 stays inside nsdf. lag is at least 1, so lag - 1
        // is valid too.
        while (lag < max_lag && nsdf[lag + 1] > nsdf[lag])
            ++lag;

        // parabola through the peak and its neighbours
        double a = nsdf[lag - 1], b = nsdf[lag], c = nsdf[lag + 1];
        double period = lag;
        // A zero curvature (three points on a line) keeps the whole lag and avoids dividing by
        // zero.
        if (a - 2 * b + c != 0)
            period += (a - c) / (2 * (a - 2 * b + c));
        double f = this._sampleRate / period;
        // Interpolation can push f a little past the range the lags cover, so it is checked again.
        return (f < MIN_F || f > MAX_F) ? 0 : f;
    }
}
