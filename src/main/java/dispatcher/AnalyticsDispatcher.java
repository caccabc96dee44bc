/*
 * Keeps one process-wide dispatcher that passes analytics events to a repository built from a
 * local database and an HTTP data source, and arranges a later upload. addEvent serializes the
 * event to JSON and hands it to SendEventUseCase on the UseCaseHandler. If the persisted alarm
 * flag is false, it also sets a one-shot AlarmManager alarm that broadcasts to
 * DispatchAlarmReceiver. uploadStoredEvents runs UploadEventsUseCase against the same repository.
 * The alarm interval and the alarm-set flag live in private SharedPreferences and so outlast the
 * process, while the PendingIntent field lives only in memory.
 */
package dispatcher;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;

import com.brinovo.android.backspin.analytics.data.AnalyticsDatabase;
import com.brinovo.android.backspin.analytics.dispatcher.DispatchAlarmReceiver;
import com.brinovo.android.backspin.analytics.model.AnalyticsEvent;
import com.brinovo.android.backspin.analytics.model.AnalyticsEventEntity;
import com.brinovo.android.backspin.common.config.GlobalConfig;
import com.brinovo.android.backspin.common.data.error.DataError;
import com.brinovo.android.backspin.common.log.Logger;
import com.brinovo.android.backspin.common.utils.GsonUtil;
import com.brinovo.android.backspin.common.utils.usecase.UseCase;
import com.brinovo.android.backspin.common.utils.usecase.UseCaseHandler;
import com.google.gson.Gson;

import dorlavex.AnalyticsLocalDataSourceImpl;
import dorlavex.AnalyticsRepository;
import dorlavex.OkHttpAnalyticsRemoteDataSource;

import okhttp3.OkHttpClient;

import analytics.SendEventUseCase;
import analytics.UploadEventsUseCase;

/**
 * Analytics manager to store and upload
 * {@link AnalyticsEvent analytics events} to the analytics
 * server.
 *
 * <p>
 *     Use {@link #addEvent(AnalyticsEvent)} to store an event in the local database.
 *     Adding an event schedules a dispatch alarm if none is set.
 * </p>
 *
 * <p>
 *     The interval of the dispatch alarm is based on the global configuration
 *     but may be changed at runtime by setting a new value via {@link #setInterval(long)}.
 * </p>
 *
 */
public class AnalyticsDispatcher {

    // in ms
    private static final long defaultInterval = (long) new GlobalConfig().getAnalyticsUploadInterval()
            .getValue() * 1000;

    /**
     * getInstance is synchronized, so concurrent first calls share a single instance.
     */
    private static AnalyticsDispatcher instance;
    /**
     * Holds the application context, so the singleton never keeps the Activity or Service that
     * first called getInstance.
     */
    private Context context;
    private AnalyticsRepository uploader;
    /**
     * Set by scheduleAlarm and read by setInterval to cancel a pending alarm; it is null until
     * this instance has scheduled one.
     */
    private PendingIntent alarmIntent;

    private AnalyticsDispatcher(Context context) {
        this.context = context.getApplicationContext();
        uploader = createUploader();
    }

    private void store(final AnalyticsEvent event) {
        String type = event.getType();
        Long timestamp = event.getTimeStamp();
        int accountId = event.getAccountId();
        int appId = event.getAppId();
        String authKey = event.getAuthKey();
        String serverUrl = event.getServerUrl();

        // serialize the event into json so it can be stored in the db
        Gson gson = GsonUtil.INSTANCE.getGson();
        String json = gson.toJson(event);

        // The id is passed as 0, and the whole event is kept as JSON next to the fields copied out
        // of it.
        AnalyticsEventEntity ent = new AnalyticsEventEntity(0, timestamp, type, accountId, appId,
                authKey, serverUrl, json);

        UseCaseHandler useCaseHandler = UseCaseHandler.getInstance();
        // The outcome arrives only in this callback, where success and failure are both just
        // logged, so addEvent gets no result back.
        useCaseHandler.execute(new SendEventUseCase(uploader), new SendEventUseCase.Request(ent), new UseCase.UseCaseCallback<SendEventUseCase.Response>() {
            @Override
            public void onSuccess(SendEventUseCase.Response response) {
                Logger.Analytics.d("enqueueing " + String.valueOf(event));
            }

            @Override
            public void onError(DataError error) {
                Logger.Analytics.w(error.getMessage(context));
            }
        });
    }

    public void scheduleAlarm() {
        long interval = getInterval();

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, DispatchAlarmReceiver.class)
                .setAction("com.brinovo.android.backspin.analytics.dispatch");
        // Request code 42 with FLAG_UPDATE_CURRENT yields the same PendingIntent on every call, so
        // each new alarm for it replaces the earlier one instead of adding a second.
        alarmIntent = PendingIntent.getBroadcast(context, 42, intent, PendingIntent
                .FLAG_UPDATE_CURRENT);

        // ELAPSED_REALTIME_WAKEUP counts from boot and wakes the device, so the alarm fires
        // interval milliseconds after this call.
        alarmManager.set(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + interval, alarmIntent);

        // The flag is persisted, so later addEvent calls, even in a new process, skip scheduling
        // until something sets it back to false.
        setAlarmSet(true);

        Logger.Analytics.i("analytics dispatch alarm triggers in " + interval / 1000 + "s");
    }

    public SharedPreferences prefs() {
        return context.getSharedPreferences("AnalDispatcher", Context.MODE_PRIVATE);
    }

    /**
     * @return time in ms to wait before dispatching the next analytics events
     */
    public long getInterval() {
        // Returns the stored interval in milliseconds, or, if none was saved, the configured
        // upload interval converted from seconds; for example, 300 s becomes 300000 ms.
        return prefs().getLong("DISPATCHER_ALARM_INTERVAL", defaultInterval);
    }

    public boolean isAlarmSet() {
        return prefs().getBoolean("DISPATCHER_ALARM_SET", false);
    }

    /**
     * Synchronized so that concurrent first calls create only one instance; the context of the
     * first caller is the one kept.
     */
    public static synchronized AnalyticsDispatcher getInstance(Context context) {
        if (instance == null) {
            instance = new AnalyticsDispatcher(context);
        }
        return instance;
    }

    /**
     * Builds the repository once per dispatcher from an OkHttp remote source and a local source on
     * the "analytics" database, and the local source also gets this class's preferences.
     */
    private AnalyticsRepository createUploader() {
        OkHttpClient client = new OkHttpClient.Builder().build();

        // init local db
        AnalyticsDatabase db = AnalyticsDatabase.Companion.create(context, "analytics");

        return new AnalyticsRepository(
            new OkHttpAnalyticsRemoteDataSource(client, GsonUtil.INSTANCE.getGson()),
            new AnalyticsLocalDataSourceImpl(db.analyticsDao(), prefs())
        );
    }

    public synchronized void addEvent(AnalyticsEvent ev) {
        // Create an event entity and persist it in the local db
        store(ev);

        // Only the persisted flag is checked, so an alarm is scheduled just for the first event
        // after the flag was cleared.
        if (!isAlarmSet()) {
            scheduleAlarm();
        }
    }

    /**
     * On success only a positive upload count is logged; errors go to the error log.
     */
    public synchronized void uploadStoredEvents() {
        UseCaseHandler.getInstance().execute(
            new UploadEventsUseCase(uploader),
            new UploadEventsUseCase.Request(),
            new UseCase.UseCaseCallback<UploadEventsUseCase.Response>() {
                @Override
                public void onSuccess(UploadEventsUseCase.Response response) {
                    int uploaded = response.getUploadedEvents();
                    if (uploaded > 0) {
                        Logger.Analytics.i("Successfully uploaded " + uploaded + " analytics events from the local database");
                    }
                }

                @Override
                public void onError(DataError error) {
                    Logger.Analytics.e(error.getMessage(context));
                }
            }
        );
    }

    public void setAlarmSet(boolean isSet) {
        // commit writes synchronously, so the flag is on disk before the method returns.
        prefs().edit().putBoolean("DISPATCHER_ALARM_SET", isSet).commit();
    }

    public void setInterval(long serverInterval) {
        prefs().edit().putLong("DISPATCHER_ALARM_INTERVAL", serverInterval).commit();
        // alarmIntent is non-null only if this in-memory instance scheduled the alarm; after a
        // process restart it is null and nothing is cancelled here, though the alarm set below
        // reuses the same PendingIntent.
        if (alarmIntent != null) {
            Logger.Analytics.d("analytics dispatch alarm was already set - cancel it");

            alarmIntent.cancel();
            setAlarmSet(false);
        }

        // Always reschedules with the new interval, even if no alarm was set before.
        scheduleAlarm();
    }
}
