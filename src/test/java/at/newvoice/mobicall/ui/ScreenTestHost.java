package at.newvoice.mobicall.ui;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import androidx.startup.InitializationProvider;

import at.newvoice.mobicall.MobiService;
import at.newvoice.mobicall.NApplication;
import at.newvoice.mobicall.StartApp;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;

/** What Android gives the screens' tests besides the app: the device, providers, Firebase settings, media, MobiService. */
public final class ScreenTestHost {
    private ScreenTestHost() {
    }

    /** Starts MobiService as NApplication.startServices would and lets activities bind to it. */
    public static MobiService start() {
        StartApp.playDevice();
        // Robolectric creates no manifest providers: the startup provider initializes WorkManager.
        Robolectric.setupContentProvider(InitializationProvider.class, "at.newvoice.mobicall.androidx-startup");
        // The app ships no Firebase project settings; the screens ask Firebase for a push token.
        if (FirebaseApp.getApps(NApplication.CONTEXT).isEmpty()) {
            FirebaseApp.initializeApp(NApplication.CONTEXT, new FirebaseOptions.Builder()
                    .setApplicationId("1:1:android:1").setApiKey("key").setProjectId("project").build());
        }
        // The ringer plays the alarm tone through MediaPlayer.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        MobiService service = Robolectric.buildService(MobiService.class).create().startCommand(0, 1).get();
        shadowOf(NApplication.CONTEXT).setComponentNameAndServiceForBindService(
                new ComponentName(NApplication.CONTEXT, MobiService.class), service.onBind(new Intent()));
        return service;
    }
}
