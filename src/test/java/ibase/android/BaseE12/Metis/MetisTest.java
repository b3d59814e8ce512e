/*
 * Checks Metis start-up and two static helpers. The first test confirms several things: the launch
 * page loads once and comes from the www assets. The page gets a resume call, and survives a stop
 * and restart without being loaded again. All eight features are registered. The other tests cover
 * convertXmltoJson and isTablet.
 */
package ibase.android.BaseE12.Metis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MetisTest {

    @Test
    public void startLoadsTheLaunchUrlOnceAndRegistersEveryPlugin() throws Exception {
        MetisApp app = new MetisApp();
        assertEquals("https://localhost/index.html", shadowOf(app.webView()).getLastLoadedUrl());
        // Cordova serves https://localhost/ out of the assets' www folder: the page and cordova.js beside it
        app.metis.getAssets().open("www" + Uri.parse(shadowOf(app.webView()).getLastLoadedUrl()).getPath()).close();
        app.metis.getAssets().open("www/cordova.js").close();
        // Resuming the activity evaluates resumeAppGWT() in the page.
        assertTrue(app.lastJavascript().contains("resumeAppGWT()"));
        app.webView().loadUrl("https://localhost/next.html");
        // After a full stop and restart the last URL is still next.html, so the launch page is not
        // loaded again.
        app.controller.pause().stop().restart().start().resume();
        assertEquals("https://localhost/next.html", shadowOf(app.webView()).getLastLoadedUrl());

        for (String feature : new String[] {"FileExistsCheck", "LogReader", "GpsTracking", "PdfViewer",
                "PushToken", "SyncDataAction", "VideoPlayer", "UnzipPlugin"}) {
            assertNotNull(feature, app.appView.getPluginManager().getPlugin(feature));
        }
    }

    @Test
    public void convertXmltoJsonKeepsTextAttributesAndRepeats() throws Exception {
        // An attribute becomes a key beside the element's text, which is stored as content.
        // Repeated elements become an array in document order.
        assertEquals("{\"ROOT\":{\"A\":\"1\",\"B\":{\"x\":\"y\",\"content\":\"t\"},\"C\":[\"1\",\"2\"]}}",
                AppStaticMethods.convertXmltoJson("<ROOT><A>1</A><B x=\"y\">t</B><C>1</C><C>2</C></ROOT>").toString());
        // Unclosed XML gives null rather than an exception.
        assertNull(AppStaticMethods.convertXmltoJson("<ROOT><A>1</A>"));
    }

    @Test
    public void isTabletOnLargeScreensOnly() {
        assertFalse(Metis.isTablet(RuntimeEnvironment.getApplication()));
        // The large screen qualifier alone makes isTablet true.
        RuntimeEnvironment.setQualifiers("large");
        assertTrue(Metis.isTablet(RuntimeEnvironment.getApplication()));
    }
}
