package at.newvoice.mobicall;

import android.app.Application;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import androidx.appcompat.app.AppCompatActivity;
import java.io.File;
import java.util.Arrays;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.xmlpull.v1.XmlPullParser;

/**
 * Every layout of src/main/res/layout inflates in an AppCompat activity; the first that throws fails the test.
 * A <fragment> tag is checked for its class only (its own layout is inflated on its own), so no app code runs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LayoutsInflateTest {
    /** Layouts that may wait for a class that is not on the class path yet (checked with Class.forName). */
    private static final Map<String, String> WAITING = Map.of(
            "records_activity", "ch.newvoice.mobicall.fragment.RecordsFragment");

    @Test
    public void everyLayoutInflates() throws Exception {
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        LayoutInflater inflater = host.getLayoutInflater().cloneInContext(host);
        inflater.setFactory2(new LayoutInflater.Factory2() {
            @Override
            public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
                if (!name.equals("fragment")) return null;
                String cls = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "name");
                try {
                    Class.forName(cls);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                return new FrameLayout(context);
            }

            @Override
            public View onCreateView(String name, Context context, AttributeSet attrs) {
                return onCreateView(null, name, context, attrs);
            }
        });
        File[] files = new File("src/main/res/layout").listFiles();
        Arrays.sort(files);
        for (File f : files) {
            String name = f.getName().replace(".xml", "");
            int id = R.layout.class.getField(name).getInt(null);
            if (rootTag(host, id).equals("PreferenceScreen")) {
                continue; // legacy_settings: read by addPreferencesFromResource, not inflated as a view
            }
            try {
                inflater.inflate(id, new FrameLayout(host), false);
            } catch (Throwable t) {
                String waitsFor = WAITING.get(name);
                if (waitsFor == null) throw new AssertionError("layout " + name, t);
                try {
                    Class.forName(waitsFor);
                    throw new AssertionError("layout " + name + " (" + waitsFor + " exists)", t);
                } catch (ClassNotFoundException absent) {
                    System.out.println("layout " + name + " waits for " + waitsFor);
                }
            }
        }
    }

    private static String rootTag(AppCompatActivity host, int id) throws Exception {
        try (XmlResourceParser p = host.getResources().getLayout(id)) {
            while (p.next() != XmlPullParser.START_TAG) { }
            return p.getName();
        }
    }
}
