/*
 * Tests the approve and reject notification receivers against a local SignStatusServer, which
 * counts the posts it gets and records each UUID's state. A receiver gets the notification's XML
 * payload, UUID and id, and posts its answer to the SERVER_URL in the payload. It then either
 * cancels the notification, or on an error answer opens Metis with the payload, which Metis passes
 * on to the page.
 */
package ibase.android.BaseE12.Metis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.net.URLDecoder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import signstatus.SignStatusServer;

@RunWith(RobolectricTestRunner.class)
public class NotificationReceiversTest {

    private final Application context = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    private SignStatusServer server;
    private String payload;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the server take a free port, which is written into the payload's SERVER_URL.
        server = new SignStatusServer(0);
        payload = "<ROOT><OBJ_NAME>P&amp;O</OBJ_NAME><REF_SER>S-1</REF_SER><REF_ID>42</REF_ID><LINE_NO>3</LINE_NO>"
                + "<USER_ID>ana</USER_ID><SERVER_URL>http://127.0.0.1:" + server.port()
                + "</SERVER_URL><SITE_CODE>BLR</SITE_CODE></ROOT>";
    }

    @After
    public void stopServer() {
        server.stop();
        // intentResume is static, so it is cleared to keep one test's data out of the next.
        Metis.intentResume = null;
    }

    // Sends the broadcast that the notification's action sends, and waits for the receiver's work.
    private void answer(Class<?> receiver, String uuid, int posts) throws Exception {
        notifications.notify("Metis", 7, new Notification.Builder(context).setSmallIcon(android.R.drawable.ic_dialog_info).build());
        context.sendBroadcast(new Intent(context, receiver).putExtra("XMLData", payload).putExtra("UUID", uuid).putExtra("notID", 7));
        // Waits until the expected number of posts has arrived and the receiver has either
        // cancelled notification 7 or started an activity.
        MetisApp.idleUntil(() -> server.posts.get() >= posts && (shadowOf(notifications).getNotification("Metis", 7) == null
                || shadowOf(context).peekNextStartedActivity() != null));
        // The extra wait and idle let any late post arrive, so the exact count below also catches
        // a duplicate post.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(posts, server.posts.get());
    }

    @Test
    public void approvingPostsOnceAndCancelsTheNotification() throws Exception {
        answer(AcceptNotification.class, "uuid-1", 1);
        assertEquals("approved", server.updates.get("uuid-1"));
        assertNull(shadowOf(notifications).getNotification("Metis", 7));
    }

    @Test
    public void rejectingPostsOnceAndCancelsTheNotification() throws Exception {
        answer(RejectNotification.class, "uuid-2", 1);
        assertEquals("rejected", server.updates.get("uuid-2"));
        assertNull(shadowOf(notifications).getNotification("Metis", 7));
    }

    @Test
    public void anErrorAnswerOpensMetisWhichForwardsTheData() throws Exception {
        answer(AcceptNotification.class, "uuid-3", 1);
        // Answering the same UUID a second time takes the error path: the notification stays, and
        // Metis is started with the payload as pushBundle.
        answer(RejectNotification.class, "uuid-3", 2);
        assertNotNull(shadowOf(notifications).getNotification("Metis", 7));
        Intent opened = shadowOf(context).getNextStartedActivity();
        assertEquals(Metis.class.getName(), opened.getComponent().getClassName());
        assertEquals(payload, opened.getStringExtra("pushBundle"));

        // A newly launched Metis sends the payload to the page URL-encoded through
        // redirectApplicationGWT, and clears intentResume after use.
        MetisApp app = new MetisApp();
        String js = app.lastJavascript();
        assertTrue(js, js.startsWith("redirectApplicationGWT(\""));
        assertTrue(URLDecoder.decode(js, "UTF-8").contains("\"pushBundle\":\"" + payload.replace("/", "\\/") + "\""));
        assertNull(Metis.intentResume);

        // A third answer, made while Metis exists, leaves the payload in intentResume.
        answer(AcceptNotification.class, "uuid-3", 3);
        assertEquals(payload, Metis.intentResume.getStringExtra("pushBundle"));
    }
}
