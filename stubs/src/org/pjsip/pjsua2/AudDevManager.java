package org.pjsip.pjsua2;

/** Stand-in for the pjsua2 SIP stack's AudDevManager: the sound device's capture and playback ports. */
public class AudDevManager
{
    private final AudioMedia capture = new AudioMedia();
    private final AudioMedia playback = new AudioMedia();

    public AudioMedia getCaptureDevMedia() { return capture; }
    public AudioMedia getPlaybackDevMedia() { return playback; }
}
