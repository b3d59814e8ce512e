/*
 * Tests SyncDataAction's autoDownloadData against a local HTTP server that is started before each
 * test and stopped after it. A found page must be written to the given path and answered with that
 * path. A 404 must answer an error naming the status and leave no file. An unknown action must not
 * return.
 */
package ibase.android.BaseE12.Metis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.cordova.PluginResult.Status;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SyncDataActionTest {

    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which base reads back after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "<ROWS><ROW>1</ROW></ROWS>".getBytes(StandardCharsets.UTF_8);
            boolean found = exchange.getRequestURI().getPath().equals("/rows.xml");
            // A length of -1 sends the 404 with no body; only /rows.xml gets 200 with the fixed
            // XML.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            if (found) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void autoDownloadDataWritesTheFileThenUnknownActionsFail() throws Exception {
        MetisApp app = new MetisApp();
        // The path includes a sync subfolder, so the write succeeds only if that folder exists or
        // the download creates it.
        File file = new File(app.metis.getFilesDir(), "sync/rows.xml");
        MetisApp.Answer answer = app.call("SyncDataAction", "autoDownloadData",
                new JSONArray().put(base + "/rows.xml").put(file.getPath()).toString()).await();
        assertTrue(answer.returned);
        assertEquals(Status.OK.ordinal(), answer.status());
        assertEquals(file.getPath(), answer.text());
        assertEquals("<ROWS><ROW>1</ROW></ROWS>", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));

        // autoUploadData is not handled, so its returned flag stays false.
        assertFalse(app.call("SyncDataAction", "autoUploadData", "[]").returned);
    }

    @Test
    public void autoDownloadDataAnswersErrorForAMissingPage() throws Exception {
        MetisApp app = new MetisApp();
        File file = new File(app.metis.getFilesDir(), "gone.xml");
        MetisApp.Answer answer = app.call("SyncDataAction", "autoDownloadData",
                new JSONArray().put(base + "/gone.xml").put(file.getPath()).toString()).await();
        assertEquals(Status.ERROR.ordinal(), answer.status());
        // The answer text is the assertion message, so a failure shows what the error said.
        assertTrue(answer.text(), answer.text().contains("404"));
        assertFalse(file.exists());
    }
}
