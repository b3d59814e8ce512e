/*
 * Checks the PushToken plugin through MetisApp calls under Robolectric: getToken with sender
 * "48213" must give a non-empty token, and a repeat call must give the same one. After unregister
 * answers OK, getToken must give a different token. getToken with an empty argument array must
 * answer ERROR with a non-empty message.
 */
package ibase.android.BaseE12.Metis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import org.apache.cordova.PluginResult.Status;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushTokenTest {

    @Test
    public void getTokenKeepsTheRegistrationUntilUnregister() throws Exception {
        MetisApp app = new MetisApp();
        String token = app.call("PushToken", "getToken", "[\"48213\"]").text();
        assertFalse(token.isEmpty());
        assertEquals(token, app.call("PushToken", "getToken", "[\"48213\"]").text());

        assertEquals(Status.OK.ordinal(), app.call("PushToken", "unregister", "[]").status());
        String renewed = app.call("PushToken", "getToken", "[\"48213\"]").text();
        assertFalse(renewed.isEmpty());
        // If the renewed token equalled the first one, unregister would have left the registration
        // in place.
        assertNotEquals(token, renewed);
    }

    @Test
    public void getTokenWithoutSenderAnswersError() throws Exception {
        MetisApp.Answer answer = new MetisApp().call("PushToken", "getToken", "[]");
        assertEquals(Status.ERROR.ordinal(), answer.status());
        assertFalse(answer.text().isEmpty());
    }
}
