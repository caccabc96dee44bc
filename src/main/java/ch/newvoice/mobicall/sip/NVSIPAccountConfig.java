package ch.newvoice.mobicall.sip;

import org.pjsip.pjsua2.AccountConfig;

/**
 * The configuration of the app's SIP account, filled by SIPService from the SIP settings.
 */
public class NVSIPAccountConfig extends AccountConfig
{
}
