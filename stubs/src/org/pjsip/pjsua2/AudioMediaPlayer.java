package org.pjsip.pjsua2;

import java.io.File;

/** Stand-in for the pjsua2 SIP stack's AudioMediaPlayer: a bridge port that plays a WAV file. */
public class AudioMediaPlayer extends AudioMedia
{
    private String file;

    public void createPlayer(String fileName)
    {
        if (!new File(fileName).isFile()) throw new RuntimeException("createPlayer: cannot open " + fileName);
        file = fileName;
    }

    public void delete() { file = null; sinks.clear(); }
}
