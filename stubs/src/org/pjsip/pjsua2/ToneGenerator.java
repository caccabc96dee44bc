package org.pjsip.pjsua2;

/** Stand-in for the pjsua2 SIP stack's ToneGenerator: a bridge port that plays tone sequences. */
public class ToneGenerator extends AudioMedia
{
    private ToneDescVector tones;
    private boolean created;

    public void createToneGenerator() { created = true; }

    public void play(ToneDescVector tones, boolean loop)
    {
        if (!created) throw new RuntimeException("ToneGenerator: not created");
        this.tones = tones;
    }

    public void stop() { tones = null; }
    public boolean isBusy() { return tones != null; }
    public void delete() { stop(); created = false; sinks.clear(); }
}
