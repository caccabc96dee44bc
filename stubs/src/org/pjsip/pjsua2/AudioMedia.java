package org.pjsip.pjsua2;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the pjsua2 SIP stack's AudioMedia: a port of the conference bridge that can transmit to
 * others. The stand-in moves no sound: the signal levels read 0, the level adjustments are kept.
 */
public class AudioMedia extends Media
{
    final Set<AudioMedia> sinks = new HashSet<>();
    private float rxAdjust = 1.0f;
    private float txAdjust = 1.0f;

    public static AudioMedia typecastFromMedia(Media media)
    {
        return (AudioMedia) media;
    }

    public void startTransmit(AudioMedia sink) { sinks.add(sink); }
    public void stopTransmit(AudioMedia sink) { sinks.remove(sink); }
    public long getRxLevel() { return 0; }
    public long getTxLevel() { return 0; }
    public void adjustRxLevel(float level) { rxAdjust = level; }
    public void adjustTxLevel(float level) { txAdjust = level; }
}
