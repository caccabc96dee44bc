package at.newvoice.mobicall.alarmLaunching;

import android.content.SharedPreferences;

import ch.newvoice.mobicall.log.L;

/**
 * Object representing a configuration of which actions an AlarmLaunchJob should perform in order to send
 * TAE's to the server as successfully as possible.
 * The configuration is used to pass configuration items to all AlarmLaunchJobTasks so to adapt their operation.
 */
class AlarmJobConfig {
    /**
     * Field values are the fallback for any family generator that leaves a field unset, e.g. the
     * native beacon family keeps 5 subsequent updates.
     */
    boolean runNativeBeaconScanningTask = false;
    long minDelayUntilMainAlarmMs = 6000;
    long maxDelayUntilMainAlarmMs = 10000;
    long delayForSubsequentLocationUpdates = 2500;
    int subsequentLocationUpdates = 5;
    double maxValidLocationAccuracyM = 30;
    boolean includeLocationData = true;

    private AlarmJobConfig() {
    }

    /**
     * Order matters: a family is picked first, then preference overrides are applied on top of it.
     */
    static AlarmJobConfig generate(SharedPreferences config) {
        //generate families of configs
        AlarmJobConfig basicConfig = generateBasicConfig(config);

        //apply overrides
        applyConfigOverrides(basicConfig, config);

        return basicConfig;
    }

    private static void applyConfigOverrides(AlarmJobConfig basicConfig, SharedPreferences config) {
        // Values already written stay if a later read throws, e.g. a key stored with another type
        // throws ClassCastException, is logged, and ends the overrides.
        try {
            //apply location overrides
            int postAlarmLocationUpdateCount = config.getInt("postAlarmLocationUpdateCount", -1);
            int postAlarmLocationUpdateDelayMs = config.getInt("postAlarmLocationUpdateDelayMs", -1);

            // Both keys default to -1, so the pair replaces the family values only when both are
            // present and non-negative.
            if(postAlarmLocationUpdateCount >= 0 && postAlarmLocationUpdateDelayMs >= 0) {
                long delayMs = postAlarmLocationUpdateDelayMs;
                // With no updates the delay is pushed to 1,000,000 ms, well past the 180,000 ms
                // job end, so the first update run is never reached.
                if(postAlarmLocationUpdateCount == 0) {
                    delayMs = 1000000;
                }

                basicConfig.subsequentLocationUpdates = postAlarmLocationUpdateCount;
                basicConfig.delayForSubsequentLocationUpdates = delayMs;
            }

            // The override can move the upper bound down but never below the minimum delay; with
            // min 6000 and a stored 4000 the result is 6000.
            basicConfig.maxDelayUntilMainAlarmMs = Math.max(basicConfig.minDelayUntilMainAlarmMs, config.getLong("location_maxAlarmSendingDelayMs", basicConfig.maxDelayUntilMainAlarmMs));

            // Missing key keeps the family value; the double is narrowed to float only to serve as
            // the default.
            basicConfig.maxValidLocationAccuracyM = config.getFloat("location_worstAcceptedAccuracyM", (float) basicConfig.maxValidLocationAccuracyM);
        } catch (Exception e) {
            L.e("Exception when setting config overrides: " + e);
        }
    }

    private static AlarmJobConfig generateBasicConfig(SharedPreferences config) {
        boolean useBrinovo = config.getBoolean("cbEnableBrinovo", false);
        boolean nativeBeaconLocation = config.getBoolean("cbEnableNativeBeaconLocation", false);
        boolean sendPosition = config.getBoolean("cbSendPosition", false);

        // Precedence when several flags are set: Brinovo, then native beacon, then plain
        // positioning, then the unpositioned default.
        if(useBrinovo) {
            L.i("Using configuration for Brinovo positioning.");
            return generateBrinovoConfig();
        }
        if(nativeBeaconLocation) {
            L.i("Using configuration for native beacon scanning.");
            return generateNativeBeaconPositionedConfig(config);
        }

        if(sendPosition) {
            L.i("Using configuration for positioning without beacon scanning.");
            return generatePositionedConfig();
        }

        L.i("Using default configuration (non positioned).");
        return generateDefaultConfig();
    }

    private static AlarmJobConfig generateBrinovoConfig() {
        AlarmJobConfig brinovoConfig = new AlarmJobConfig();

        //brinovo always gets location updates. No need to run any native location services
        brinovoConfig.runNativeBeaconScanningTask = false;

        //brinovo positioning is mostly too slow to be awaited before sending the alarm
        brinovoConfig.minDelayUntilMainAlarmMs = 2000;
        brinovoConfig.maxDelayUntilMainAlarmMs = 8000;

        //brinovo does not send continuous updates to the phone
        brinovoConfig.subsequentLocationUpdates = 0;
        // Has no effect with 0 updates, since the first update run ends the job.
        brinovoConfig.delayForSubsequentLocationUpdates = 100000;

        //include the last known location if available
        brinovoConfig.includeLocationData = true;

        return brinovoConfig;
    }

    private static AlarmJobConfig generateNativeBeaconPositionedConfig(SharedPreferences config) {

        AlarmJobConfig androidApiCfgConfig = new AlarmJobConfig();

        //active scanning for the period given while the Pre-alarm counts.
        androidApiCfgConfig.runNativeBeaconScanningTask = true;

        androidApiCfgConfig.minDelayUntilMainAlarmMs = config.getInt("cbInitialScanPeriod", 6000);
        // With the defaults 6000 and 10000 this gives 10000; a 12000 ms scan period gives 13000.
        // The later override is only bounded by the minimum, not by minimum plus 1000.
        androidApiCfgConfig.maxDelayUntilMainAlarmMs =
                Math.max(                                               //ensure the main alarm is sent after all scanning operations have first been terminated
                        androidApiCfgConfig.minDelayUntilMainAlarmMs + 1000,
                        androidApiCfgConfig.maxDelayUntilMainAlarmMs);  //can be overridden by the location_maxAlarmSendingDelayMs preference


        androidApiCfgConfig.delayForSubsequentLocationUpdates = config.getInt("positionUpdateDelay", 2000);

        androidApiCfgConfig.includeLocationData = true;

        return androidApiCfgConfig;
    }

    private static AlarmJobConfig generatePositionedConfig() {
        AlarmJobConfig positionedConfig = new AlarmJobConfig();

        //positioning without Brinovo does not have its own location service and requires location
        // services to be started separately.
        positionedConfig.runNativeBeaconScanningTask = false;

        positionedConfig.minDelayUntilMainAlarmMs = 3000;
        positionedConfig.maxDelayUntilMainAlarmMs = 8000;

        //other positioning solutions will send a couple of update messages to the server
        positionedConfig.subsequentLocationUpdates = 4;
        positionedConfig.delayForSubsequentLocationUpdates = 2000;

        //include the last known location if available
        positionedConfig.includeLocationData = true;

        return positionedConfig;
    }

    private static AlarmJobConfig generateDefaultConfig() {
        AlarmJobConfig defaultConfig = new AlarmJobConfig();

        //do nothing
        defaultConfig.runNativeBeaconScanningTask = false;

        //send right away
        defaultConfig.minDelayUntilMainAlarmMs = 1500;
        defaultConfig.maxDelayUntilMainAlarmMs = 2000;

        //we assume no further location updates
        defaultConfig.subsequentLocationUpdates = 0;                //no other updates after pre/main alarm
        defaultConfig.delayForSubsequentLocationUpdates = 1000000;  //well into never

        //no location data is included
        defaultConfig.includeLocationData = false;

        return defaultConfig;
    }

    /**
     * Never shorter than three minutes. Positioned family: 8000 + 4 * 2000 = 16000 ms, so 180000
     * ms is used.
     */
    public long getOverallJobTimeMs() {
        return  Math.max(180000L,
                         this.maxDelayUntilMainAlarmMs + this.subsequentLocationUpdates*this.delayForSubsequentLocationUpdates);
    }
}
