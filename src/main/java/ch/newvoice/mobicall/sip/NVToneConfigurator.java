/*
 * Builds the pjsua2 ringback and busy tone descriptions for one country, chosen by name when the
 * object is constructed. The constructor resolves the name to a private enum, falling back to CH
 * when there is no match. It then fills two ToneDescVector fields, which the two getters return.
 * Each vector holds one ToneDesc with two frequencies and on/off times in milliseconds.
 */
package ch.newvoice.mobicall.sip;

import ch.newvoice.mobicall.log.L;

import org.pjsip.pjsua2.ToneDesc;
import org.pjsip.pjsua2.ToneDescVector;

public class NVToneConfigurator {

    private ToneDescVector mRingbackToneVector;
    private ToneDescVector mBusyToneVector;

    /**
     * The name must equal an enum constant exactly, case included, so "ch" or "DE" logs an error
     * and uses the Swiss tones.
     */
    public NVToneConfigurator(String countryCodeName) {
        CountryTones mCountryTones;
        try {
            mCountryTones = CountryTones.valueOf(countryCodeName);
        } catch (IllegalArgumentException e) {
            CountryTones defaultCountry = CountryTones.CH;
            L.e("SIP", "Country " + countryCodeName + " tones not configured. Defaulting to " + defaultCountry);
            mCountryTones = defaultCountry;
        }

        createTone(mCountryTones);
    }

    /**
     * Both vectors are built here, once per instance, so the getters never see an unset field
     * after construction.
     */
    private void createTone(CountryTones mCountryTones) {


        createRingbackTone(mCountryTones);
        createBusyTone(mCountryTones);
    }

    private void createRingbackTone(CountryTones currentCountryTone) {

        ToneDesc desc = new ToneDesc();

        int freq1 = 0;
        int freq2 = 0;
        int ms_on = 0;
        int ms_off = 0;

        // For example, US gives a 440 Hz plus 480 Hz tone, on for 2000 ms and off for 4000 ms; CH
        // and ES put 425 Hz in both frequency fields.
        switch (currentCountryTone){
            case CH :
                freq1 = 425;
                freq2 = 425;
                ms_on = 1000;
                ms_off = 4000;
                break;
            case US:
                freq1 = 440;
                freq2 = 480;
                ms_on = 2000;
                ms_off = 4000;
                break;
            case UK:
                freq1 = 400;
                freq2 = 450;
                ms_on = 400;
                ms_off = 200;
                break;
            case ES:
                freq1 = 425;
                freq2 = 425;
                ms_on = 1500;
                ms_off = 3000;
                break;
            default:
                freq1 = 0;
                freq2 = 0;
                ms_on = 0;
                ms_off = 0;
                break;
        }

        // Every value in both switches fits in a short (the largest is 4000), so these casts keep
        // the numbers unchanged.
        desc.setFreq1((short) freq1);
        desc.setFreq2((short) freq2);
        desc.setOn_msec((short) ms_on);
        desc.setOff_msec((short) ms_off);

        mRingbackToneVector = new ToneDescVector();
        mRingbackToneVector.add(desc);
    }

    private void createBusyTone(CountryTones currentCountryTone) {
        ToneDesc desc = new ToneDesc();

        int freq1 = 0;
        int freq2 = 0;
        int ms_on = 0;
        int ms_off = 0;

        switch (currentCountryTone){
            // CH falls through to ES, so the two countries share a 425 Hz busy tone of 500 ms on
            // and 500 ms off.
            case CH:
            case ES:
                freq1 = 425;
                freq2 = 425;
                ms_on = 500;
                ms_off = 500;
                break;
            case US:
                freq1 = 480;
                freq2 = 620;
                ms_on = 500;
                ms_off = 500;
                break;
            case UK:
                freq1 = 400;
                freq2 = 400;
                ms_on = 375;
                ms_off = 375;
                break;
            default:
                freq1 = 0;
                freq2 = 0;
                ms_on = 0;
                ms_off = 0;
                break;
        }

        desc.setFreq1((short) freq1);
        desc.setFreq2((short) freq2);
        desc.setOn_msec((short) ms_on);
        desc.setOff_msec((short) ms_off);

        mBusyToneVector = new ToneDescVector();
        mBusyToneVector.add(desc);
    }

    /**
     * Returns the same vector object that was built in the constructor, not a new one per call.
     */
    public ToneDescVector getRingbackTone() {

        return mRingbackToneVector;
    }

    public ToneDescVector getBusyTone() {

        return mBusyToneVector;
    }

    private enum CountryTones{
        CH,
        US,
        UK,
        ES
    }
}
