package at.newvoice.mobicall;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Properties;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: Robolectric plays Android's part. It creates the Application that the manifest names, starts
 * the launcher activity with the launcher's intent (or -Dstart.activity=class with -Dstart.extras=k=v;k=v,
 * as "am start" would), runs the main looper, prints the texts on the screen and writes
 * target/screen-NAME.png. -Dstart.app=NAME uses target/NAME.ap_ and its manifest (another program).
 */
@RunWith(StartApp.Runner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> c) throws InitializationError {
            super(c);
        }

        @Override
        protected Properties getBuildSystemApiProperties() {
            String app = System.getProperty("start.app", "");
            if (app.isEmpty()) return super.getBuildSystemApiProperties();
            try (InputStream in = Runner.class.getResourceAsStream("/com/android/tools/" + app + "_test_config.properties")) {
                Properties p = new Properties();
                p.load(in);
                return p;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    /**
     * Android creates the manifest's content providers when it starts the process (androidx.startup's
     * InitializationProvider initialises WorkManager and the others); Robolectric leaves that out.
     */
    public static void installProviders() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        android.content.pm.PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(),
                android.content.pm.PackageManager.GET_PROVIDERS);
        if (info.providers == null) return;
        for (android.content.pm.ProviderInfo p : info.providers) {
            Robolectric.buildContentProvider(Class.forName(p.name).asSubclass(android.content.ContentProvider.class))
                    .create(p);
        }
    }

    /**
     * A device has an ANDROID_ID and a Wi-Fi scan list (empty when no network is near); Robolectric gives
     * null for both. Set as the host's part before the Application's services run.
     */
    public static void playDevice() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        android.provider.Settings.Secure.putString(app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        shadowOf((android.net.wifi.WifiManager) app.getSystemService(android.content.Context.WIFI_SERVICE)).setScanResults(new java.util.ArrayList<>());
    }

    @Test
    public void start() throws Exception {
        playDevice();
        installProviders();
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        Intent intent;
        String name = System.getProperty("start.activity", "");
        if (name.isEmpty()) {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg);
            List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0);
            name = found.get(0).activityInfo.name;
            intent.setClassName(pkg, name);
        } else {
            intent = new Intent().setClassName(pkg, name);
        }
        for (String kv : System.getProperty("start.extras", "").split(";")) {
            int eq = kv.indexOf('=');
            if (eq > 0) intent.putExtra(kv.substring(0, eq), kv.substring(eq + 1));
        }
        // services that the Application started while it was created run before the launcher, as on a device
        runStartedServices();
        Class<? extends Activity> cls = Class.forName(name).asSubclass(Activity.class);
        org.robolectric.android.controller.ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).create();
        // services the activity started: created, and bound to whoever binds them, before the looper runs
        runStartedServices();
        Activity a = c.start().postCreate(null).resume().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(a).getNextStartedActivity();
        if (next != null && next.getComponent() != null && (a.isFinishing() || System.getProperty("start.follow") != null)) {
            System.out.println("=== " + cls.getName() + " started " + next.getComponent().getClassName());
            cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            a = Robolectric.buildActivity(cls, next).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
        }
        View decor = a.getWindow().getDecorView();
        System.out.println("=== screen of " + cls.getName() + " (application " + a.getApplication().getClass().getName()
                + ", " + decor.getWidth() + "x" + decor.getHeight() + ")");
        print(decor);
        Bitmap bmp = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bmp));
        File out = new File("target/screen-" + cls.getSimpleName() + ".png");
        try (FileOutputStream fo = new FileOutputStream(out)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fo);
        }
        System.out.println("=== screenshot " + out.getAbsolutePath());
    }

    private static void runStartedServices() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        Intent service;
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            Service svc = Robolectric.buildService(Class.forName(service.getComponent().getClassName()).asSubclass(Service.class),
                    service).create().startCommand(0, 1).get();
            android.os.IBinder binder = svc.onBind(service);
            if (binder != null) shadowOf(app).setComponentNameAndServiceForBindService(service.getComponent(), binder);
        }
    }

    static void print(View v) {
        if (!v.isShown()) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) System.out.println("  [" + v.getClass().getSimpleName() + "] " + t);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i));
        }
    }
}
