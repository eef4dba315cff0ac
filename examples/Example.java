// Example: the short program a caller of the library writes. Robolectric stands in for the Android
// host and gives it the application context and one Activity. It is not a test; run it with
//   mvn -B -q -Pexample test -Dconfig=examples/config.json

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;

import com.dorbefen.locationmanager.event.SettingsFailureEvent;
import com.dorbefen.locationmanager.settings.SettingsManager;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import events.EventDispatcher;

@RunWith(RobolectricTestRunner.class)
public class Example {

    @Subscribe
    public void onFailure(SettingsFailureEvent event) {
        System.out.println("SettingsFailureEvent: title \"" + event.getTitle() + "\", message \"" + event.getMessage() + "\"");
    }

    @Test
    public void run() throws Exception {
        // The host's part
        Context context = RuntimeEnvironment.getApplication();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // The caller's part
        EventDispatcher.getInstance().register(this);
        SettingsManager.init(context);
        System.out.println("checkLocationServices: " + SettingsManager.checkLocationServices(context));
        // Takes the Activity rather than the application context, because the permission request
        // goes through an Activity.
        SettingsManager.requestPermissions(activity);
        // In a fresh Robolectric app neither permission is granted, so a request exists; once both
        // are granted this returns null.
        System.out.println("permissions asked for: " + Arrays.toString(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        // Needs -Dconfig to be set; Paths.get throws NullPointerException when the property is
        // absent.
        String config = new String(Files.readAllBytes(Paths.get(System.getProperty("config"))));
        SettingsManager.applySettings(new JSONObject(config));
        System.out.println("changedKeys: " + SettingsManager.changedKeys);
        System.out.println("isLoaded: " + SettingsManager.isLoaded());
        for (String key : SettingsManager.changedKeys) {
            // Each changed key must name a public static field of SettingsManager; get(null) reads
            // only static fields.
            System.out.println(key + " = " + SettingsManager.class.getField(key).get(null));
        }
        SettingsManager.logStatistics();
    }
}
