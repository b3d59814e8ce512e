/*
 * Checks the GpsTracking plugin against Robolectric's shadows. Permissions and started or stopped
 * services come from the application's shadow, and positions come from the shadow location
 * manager. enableGeoFencing starts or stops GpsService, and the service stores reported positions.
 * getGeoFenceRecords and getCurrentLatLong answer in XML with CDATA-wrapped values. Calls whose
 * answer may come later are awaited or polled through MetisApp.
 */
package ibase.android.BaseE12.Metis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.renvovia.plugins.gpstracking.GpsService;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.cordova.PluginResult.Status;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class GpsTrackingTest {

    private MetisApp app;
    private ShadowApplication host;
    private ShadowLocationManager locations;

    @Before
    public void launch() throws Exception {
        app = new MetisApp();
        host = shadowOf(app.metis.getApplication());
        locations = shadowOf((LocationManager) app.metis.getSystemService(Context.LOCATION_SERVICE));
    }

    /**
     * Builds a network-provider fix stamped with the current time; the arguments come longitude
     * first.
     */
    private static Location at(double longitude, double latitude, double altitude) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLongitude(longitude);
        location.setLatitude(latitude);
        location.setAltitude(altitude);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /**
     * Awaits the answer for up to ten seconds before it is read.
     */
    private MetisApp.Answer enable(String args) throws Exception {
        return app.call("GpsTracking", "enableGeoFencing", args).await();
    }

    @Test
    public void trackingStoresPositionsThatAreListedAndRemoved() throws Exception {
        // Fine location is granted before enabling, the case in which a position gets recorded.
        host.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertEquals("true", enable("[\"true\",\"u7\",\"c9\"]").text());
        // Robolectric only records the start, so the started intent is turned into a real service
        // instance and created.
        Intent started = host.getNextStartedService();
        assertEquals(GpsService.class.getName(), started.getComponent().getClassName());
        ServiceController<GpsService> service = Robolectric.buildService(GpsService.class, started).create();
        // A fix at longitude 77.25, latitude 12.5 and altitude 900 is reported on the network
        // provider.
        locations.simulateLocation(at(77.25, 12.5, 900));

        MetisApp.Answer[] records = new MetisApp.Answer[1];
        // The record may not exist at once, so the query repeats until it answers OK, idling the
        // main looper between tries. idleUntil stops after 200 tries of about 25 ms each.
        MetisApp.idleUntil(() -> {
            try {
                records[0] = app.call("GpsTracking", "getGeoFenceRecords", "[\"u7\",\"c9\"]");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return records[0].status() == Status.OK.ordinal();
        });
        String xml = records[0].text();
        // Altitude 900 comes back as 900.0, the double's text form. The user and server ids are
        // the ones passed to enableGeoFencing.
        for (String part : new String[] {"<ROOT><GEOPOSITIONS><GEOPOSITION><ID>", "<LONGITUDE><![CDATA[77.25]]>",
                "<LATITUDE><![CDATA[12.5]]>", "<ALTITUDE><![CDATA[900.0]]>", "<DATE_TIME>", "<USER_ID><![CDATA[u7]]>",
                "<SERVER_ID><![CDATA[c9]]>"}) {
            assertTrue(xml, xml.contains(part));
        }
        Matcher id = Pattern.compile("<ID><!\\[CDATA\\[(\\d+)]]>").matcher(xml);
        assertTrue(id.find());

        // removeGeoFenceRecord takes one comma-separated string of ids. The id 999 matches no row,
        // and the answer is still OK with true.
        MetisApp.Answer removed = app.call("GpsTracking", "removeGeoFenceRecord", "[\"" + id.group(1) + ",999\"]");
        assertEquals(Status.OK.ordinal(), removed.status());
        assertEquals("true", removed.text());
        // With the only record gone, the query's answer text is Invalid action.
        assertEquals("Invalid action", app.call("GpsTracking", "getGeoFenceRecords", "[\"u7\",\"c9\"]").text());

        // Destroying the service must withdraw its network location request, leaving none
        // registered.
        service.destroy();
        assertTrue(locations.getLegacyLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty());
    }

    @Test
    public void everyEnableCallStartsOrStopsTheService() throws Exception {
        // This first call starts the service, so that the false call which follows has one to
        // stop.
        enable("[\"true\",\"u7\",\"c9\"]");
        assertEquals("true", enable("[\"false\",\"u7\",\"c9\"]").text());
        assertEquals(GpsService.class.getName(), host.getNextStoppedService().getComponent().getClassName());
        // Clearing the recorded starts makes the next started service the one from the third call,
        // not the first.
        host.clearStartedServices();
        assertEquals("true", enable("[\"true\",\"u7\",\"c9\"]").text());
        assertEquals(GpsService.class.getName(), host.getNextStartedService().getComponent().getClassName());

        // Two arguments, without the server id, give an ERROR answer.
        MetisApp.Answer missing = enable("[\"true\",\"u7\"]");
        assertEquals(Status.ERROR.ordinal(), missing.status());
    }

    @Test
    public void currentPositionNeedsPermission() throws Exception {
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, at(-3.5, 40.25, 650));
        String denied = app.call("GpsTracking", "getCurrentLatLong", "[]").text();
        // Without location permission both coordinates answer as 0.0, even though a last known fix
        // exists.
        assertTrue(denied, denied.contains("<LONGITUDE><![CDATA[0.0]]>") && denied.contains("<LATITUDE><![CDATA[0.0]]>"));

        host.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        String granted = app.call("GpsTracking", "getCurrentLatLong", "[]").text();
        assertTrue(granted, granted.contains("<LONGITUDE><![CDATA[-3.5]]>") && granted.contains("<LATITUDE><![CDATA[40.25]]>")
                && granted.contains("<ALTITUDE><![CDATA[650.0]]>"));

        // With the network provider off, the next answer comes from GPS.
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, at(8.75, 47.5, 410));
        // Only the GPS provider is on now, and its last known fix is the one answered.
        String gps = app.call("GpsTracking", "getCurrentLatLong", "[]").text();
        assertTrue(gps, gps.contains("<LONGITUDE><![CDATA[8.75]]>") && gps.contains("<LATITUDE><![CDATA[47.5]]>"));
    }

    @Test
    public void gpsStatusFollowsTheProviderAndUnknownActionsFail() throws Exception {
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // getGPSStatus answers the GPS provider's enabled state as the text true or false.
        assertEquals("true", app.call("GpsTracking", "getGPSStatus", "[]").text());
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        assertEquals("false", app.call("GpsTracking", "getGPSStatus", "[]").text());

        // An unknown action here gives the ERROR status with the text Invalid action, whereas the
        // file plugins use INVALID_ACTION.
        MetisApp.Answer unknown = app.call("GpsTracking", "getSpeed", "[]");
        assertEquals(Status.ERROR.ordinal(), unknown.status());
        assertEquals("Invalid action", unknown.text());
    }
}
