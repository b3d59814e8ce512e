/*
 * Drives the file plugins through MetisApp.call as the Cordova bridge would, and checks the JSON
 * each one answers. FileExistsCheck is tested for existence, date comparison and deletion, and
 * LogReader for reading and removing a log. UnzipPlugin is tested for extracting an archive beside
 * itself. Each test works in the files directory of a fresh MetisApp built in launch.
 */
package ibase.android.BaseE12.Metis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renvovia.plugins.zipFileReader.UnzipUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.cordova.PluginResult.Status;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FilePluginsTest {

    private MetisApp app;
    private File dir;

    @Before
    public void launch() throws Exception {
        app = new MetisApp();
        dir = app.metis.getFilesDir();
    }

    /**
     * Packs the values into the JSON array text that execute receives as raw arguments; args("a")
     * gives ["a"].
     */
    private static String args(Object... values) {
        return new JSONArray(java.util.Arrays.asList(values)).toString();
    }

    private File write(String name, String content) throws Exception {
        File file = new File(dir, name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    public void fileExistsDateCheckAndDelete() throws Exception {
        File file = write("data.xml", "x");
        String missing = new File(dir, "missing.xml").getPath();
        assertEquals("{\"fileExists\":true}", app.call("FileExistsCheck", "isFileExists", args(file.getPath())).text());
        assertEquals("{\"fileExists\":false}", app.call("FileExistsCheck", "isFileExists", args(missing)).text());

        // The file is stamped mid-afternoon of one day. dateCheck answers true for the following
        // date and false for that same date.
        file.setLastModified(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2024-03-10 15:00").getTime());
        assertEquals("{\"isDateCheck\":true}", app.call("FileExistsCheck", "dateCheck", args(file.getPath(), "2024-03-11")).text());
        assertEquals("{\"isDateCheck\":false}", app.call("FileExistsCheck", "dateCheck", args(file.getPath(), "2024-03-10")).text());

        assertEquals("{\"isFileDelete\":true}", app.call("FileExistsCheck", "fileDelete", args(file.getPath())).text());
        assertFalse(file.exists());
        // A second delete of the now missing file answers false instead of failing.
        assertEquals("{\"isFileDelete\":false}", app.call("FileExistsCheck", "fileDelete", args(file.getPath())).text());
    }

    @Test
    public void readFileAnswersTheLogAndDeletesIt() throws Exception {
        File log = write("play.log", "<root>\n<start>0</start>");
        MetisApp.Answer answer = app.call("LogReader", "readFile", args(log.getPath()));
        assertEquals(Status.OK.ordinal(), answer.status());
        // The expected text has a newline after every line read, including the last, and org.json
        // writes the slash after < as <\/.
        assertEquals("{\"log\":\"<root>\\n<start>0<\\/start>\\n\"}", answer.text());
        // Reading the log also deletes it. The second read below therefore meets a missing file,
        // and answers ILLEGAL_ACCESS_EXCEPTION with the path in its message.
        assertFalse(log.exists());

        MetisApp.Answer missing = app.call("LogReader", "readFile", args(log.getPath()));
        assertEquals(Status.ILLEGAL_ACCESS_EXCEPTION.ordinal(), missing.status());
        assertTrue(missing.text().contains("play.log"));
    }

    @Test
    public void unknownActionsAnswerInvalidAction() throws Exception {
        // Unknown actions answer with the INVALID_ACTION status rather than throwing.
        assertEquals(Status.INVALID_ACTION.ordinal(), app.call("FileExistsCheck", "rename", "[]").status());
        assertEquals(Status.INVALID_ACTION.ordinal(), app.call("LogReader", "tail", "[]").status());
    }

    @Test
    public void readContentsExtractsBesideTheZip() throws Exception {
        File zip = new File(dir, "book.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // A directory entry comes first, so extraction must create pages/ as a folder before
            // writing its file.
            out.putNextEntry(new ZipEntry("pages/"));
            out.putNextEntry(new ZipEntry("pages/index.html"));
            out.write("<p>1</p>".getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("cover.txt"));
            out.write("cover".getBytes(StandardCharsets.UTF_8));
        }
        MetisApp.Answer answer = app.call("UnzipPlugin", "readContents", args(zip.getPath()));
        assertTrue(answer.returned);
        assertEquals(Status.OK.ordinal(), answer.status());
        // The archive unpacks into a folder named after the zip without its extension, book, next
        // to book.zip.
        assertEquals("<p>1</p>", new String(Files.readAllBytes(new File(dir, "book/pages/index.html").toPath()), StandardCharsets.UTF_8));
        assertEquals("cover", new String(Files.readAllBytes(new File(dir, "book/cover.txt").toPath()), StandardCharsets.UTF_8));
        // UnzipUtil keeps the HTML entry's path, relative to that folder, in static state that is
        // read after the call.
        assertEquals("pages/index.html", UnzipUtil.getHtmlFile());

        // A missing zip makes execute return false and resets that static value to its not-found
        // text.
        assertFalse(app.call("UnzipPlugin", "readContents", args(new File(dir, "gone.zip").getPath())).returned);
        assertEquals("html file does not exists", UnzipUtil.getHtmlFile());
    }
}
