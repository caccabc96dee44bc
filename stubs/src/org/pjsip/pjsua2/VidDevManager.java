package org.pjsip.pjsua2;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for the pjsua2 SIP stack's VidDevManager: keeps the orientation set for each capture device. */
public class VidDevManager
{
    final Map<Integer, pjmedia_orient> orient = new HashMap<>();

    public void setCaptureOrient(int devId, pjmedia_orient orientation) { orient.put(devId, orientation); }
}
