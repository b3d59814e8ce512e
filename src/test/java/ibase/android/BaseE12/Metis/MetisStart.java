package ibase.android.BaseE12.Metis;

import static org.robolectric.Shadows.shadowOf;

import org.apache.cordova.PluginEntry;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start in its host, Robolectric: launches Metis as the launcher does (create, start,
 * resume) and prints what it loaded. Run: mvn -B -q test -Dtest=MetisStart
 */
@RunWith(RobolectricTestRunner.class)
public class MetisStart {

    @Test
    public void start() throws Exception {
        MetisApp app = new MetisApp();
        System.out.println("Metis loaded " + shadowOf(app.webView()).getLastLoadedUrl());
        for (PluginEntry entry : app.appView.getPluginManager().getPluginEntries()) {
            System.out.println("plugin " + entry.service + " -> " + entry.pluginClass);
        }
    }
}
