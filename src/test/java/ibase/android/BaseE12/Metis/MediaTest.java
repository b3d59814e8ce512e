/*
 * Exercises the VideoPlayer and PdfViewer plugins and the two screens they open, HtmlFileViewer
 * and VideoPlayerActivity. playVideo picks an intent from the shape of the URL. The video screen
 * plays, pauses and stops through its buttons and writes a timed XML log under external storage,
 * which LogReader reads back. Other tests cover a log folder that cannot be made, a video fetched
 * over HTTP, and a PDF viewed through a content URI.
 */
package ibase.android.BaseE12.Metis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.VideoView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.cordova.PluginResult.Status;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class MediaTest {

    private MetisApp app;

    @Before
    public void launch() throws Exception {
        app = new MetisApp();
    }

    // Plays the URL through the plugin and hands back the intent it started.
    private Intent play(String url) throws Exception {
        // Every playVideo call answers OK with status false; the outcome lies in the activity it
        // starts.
        MetisApp.Answer answer = app.call("VideoPlayer", "playVideo", new JSONArray().put(url).toString());
        assertEquals(Status.OK.ordinal(), answer.status());
        assertEquals("{\"status\":false}", answer.text());
        // getNextStartedActivity removes the intent it returns, so each play call sees only its
        // own start.
        return shadowOf(app.metis).getNextStartedActivity();
    }

    @Test
    public void playVideoPicksTheViewerByUrl() throws Exception {
        // A YouTube watch URL becomes a vnd.youtube: URI carrying the v parameter's value.
        assertEquals("vnd.youtube:dQw4w9", play("https://www.youtube.com/watch?v=dQw4w9").getDataString());

        Intent asset = play("file:///android_asset/media/clip.mp4");
        File copy = new File(app.metis.getFilesDir(), "clip.mp4");
        assertEquals("clip", new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8));
        assertEquals("file://" + copy.getPath(), asset.getDataString());
        assertEquals("video/*", asset.getType());

        // An .html URL opens HtmlFileViewer, which loads the same URL into its WebView, the only
        // child of the content view.
        Intent page = play("file:///sdcard/book/index.html");
        assertEquals(HtmlFileViewer.class.getName(), page.getComponent().getClassName());
        HtmlFileViewer viewer = Robolectric.buildActivity(HtmlFileViewer.class, page).setup().get();
        WebView shown = (WebView) ((ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("file:///sdcard/book/index.html", shadowOf(shown).getLastLoadedUrl());

        // A plain path opens VideoPlayerActivity with the path in the uripath extra.
        Intent video = play("/sdcard/movies/tour.mp4");
        assertEquals(VideoPlayerActivity.class.getName(), video.getComponent().getClassName());
        assertEquals("/sdcard/movies/tour.mp4", video.getStringExtra("uripath"));
    }

    @Test
    public void videoScreenPlaysPausesStopsAndLogs() throws Exception {
        Intent started = play("/sdcard/movies/tour.mp4");
        VideoPlayerActivity screen = Robolectric.buildActivity(VideoPlayerActivity.class, started).setup().get();
        ShadowVideoView video = shadowOf((VideoView) screen.findViewById(R.id.videoView));
        ImageButton play = screen.findViewById(R.id.play);
        assertEquals("file:///sdcard/movies/tour.mp4", video.getVideoPath());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        // Robolectric's clock doesn't reach java.util.Date, so a real second passes after opening.
        String opened = screen.timeStamp.toString().trim();
        Thread.sleep(1100);

        // Each click on play toggles between pause and start, and swaps the icon to show the other
        // action.
        play.performClick();
        assertEquals(ShadowVideoView.PAUSE, video.getCurrentVideoState());
        assertEquals(R.drawable.playicon, shadowOf(play.getDrawable()).getCreatedFromResId());
        play.performClick();
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        assertEquals(R.drawable.pauseicon, shadowOf(play.getDrawable()).getCreatedFromResId());
        // Reset and then stop leave the view stopped and finish the screen.
        screen.findViewById(R.id.reset).performClick();
        screen.findViewById(R.id.stop).performClick();
        assertEquals(ShadowVideoView.STOP, video.getCurrentVideoState());
        assertTrue(screen.isFinishing());

        // The next video, played to its end before the first log is read, has a log of its own.
        VideoPlayerActivity ended = Robolectric.buildActivity(VideoPlayerActivity.class, play("/sdcard/movies/intro.mp4")).setup().get();
        // Calling the completion listener, as playback does at a video's end, also finishes this
        // screen.
        shadowOf((VideoView) ended.findViewById(R.id.videoView)).getOnCompletionListener().onCompletion(null);
        assertTrue(ended.isFinishing());

        // Each log is named after the video file without its extension, under base/log on external
        // storage.
        File log = new File(Environment.getExternalStorageDirectory(), "base/log/tour.log");
        String text = app.call("LogReader", "readFile", new JSONArray().put(log.getPath()).toString()).text();
        // The log opens with a start entry at position 0, followed by pause, resume, stop and end
        // entries, and closes with </root>.
        assertTrue(text, text.matches("\\{\"log\":\"<root>\\\\n<start>0,.*<\\\\/start>\\\\n<pauseTime>.*<resume>.*"
                + "<stop>.*<end>.*<\\\\/root>\\\\n\"}"));
        // The log must not contain the time text captured just after opening. The one-second sleep
        // makes any later time text differ from it.
        assertFalse(text, text.contains(opened));
        log = new File(Environment.getExternalStorageDirectory(), "base/log/intro.log");
        text = app.call("LogReader", "readFile", new JSONArray().put(log.getPath()).toString()).text();
        assertTrue(text, text.contains("<stop>") && text.contains("<end>") && text.contains("<\\/root>"));
    }

    @Test
    public void videoScreenPlaysWhenItsLogCannotBeWritten() throws Exception {
        // External storage points at an empty file, so no log folder can be made beneath it. The
        // screen must still play, stop and finish.
        File notAFolder = new File(app.metis.getFilesDir(), "storage");
        Files.write(notAFolder.toPath(), new byte[0]);
        ShadowEnvironment.setExternalStorageDirectory(notAFolder.toPath());
        VideoPlayerActivity screen = Robolectric.buildActivity(VideoPlayerActivity.class, play("/sdcard/movies/tour.mp4")).setup().get();
        screen.findViewById(R.id.play).performClick();
        screen.findViewById(R.id.stop).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void videoScreenDownloadsANetworkVideo() throws Exception {
        // Port 0 lets the system choose a free port, which is read back through getAddress to
        // build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/clip.mp4", exchange -> {
            // The declared length of 4 matches the four bytes of clip.
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write("clip".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        server.start();
        try {
            Intent started = play("http://127.0.0.1:" + server.getAddress().getPort() + "/clip.mp4");
            VideoPlayerActivity screen = Robolectric.buildActivity(VideoPlayerActivity.class, started).setup().get();
            // The view plays a local file holding the downloaded bytes, not the HTTP URL.
            String played = shadowOf((VideoView) screen.findViewById(R.id.videoView)).getVideoPath();
            assertEquals("clip", new String(Files.readAllBytes(new File(played).toPath()), StandardCharsets.UTF_8));
        } finally {
            // Stopping with delay 0 frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void showPdfViewsAnExistingFile() throws Exception {
        File pdf = new File(app.metis.getFilesDir(), "report.pdf");
        Files.write(pdf.toPath(), new byte[] {'%', 'P', 'D', 'F'});
        MetisApp.Answer answer = app.call("PdfViewer", "showPdf", new JSONArray().put(pdf.getPath()).put("application/pdf").toString());
        assertEquals(Status.OK.ordinal(), answer.status());
        assertEquals("", answer.text());
        Intent view = shadowOf(app.metis).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The file is shared through a FileProvider content URI built from its canonical path,
        // with read permission granted to the viewer.
        assertEquals("content://ibase.android.BaseE12.Metis.fileprovider/root" + pdf.getCanonicalPath(), view.getDataString());
        assertEquals("application/pdf", view.getType());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // A path with no file behind it gives ERROR with the text file not found.
        MetisApp.Answer missing = app.call("PdfViewer", "showPdf", new JSONArray().put(pdf.getPath() + ".old").put("application/pdf").toString());
        assertEquals(Status.ERROR.ordinal(), missing.status());
        assertEquals("file not found", missing.text());
    }
}
