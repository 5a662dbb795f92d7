/*
 * Checks the fm.filereader plugin, which shows a file's text in a ReaderView placed over the
 * activity at given coordinates. The helpers find that view in the decor tree, read its first
 * TextView, and advance the main looper so closing work finishes before a test asserts that the
 * view is gone.
 */
package com.garvalio.fm.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.garvalio.fm.core.Host;
import com.garvalio.fm.core.Model;
import com.garvalio.fm.core.Permission;
import com.garvalio.fm.plugins.filereader.ReaderView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileReaderTest {

    private Host host;
    private File dir;

    @Before
    public void start() throws Exception {
        host = Host.start(Permission.STORAGE);
        dir = host.activity.getFilesDir();
        Files.write(new File(dir, "a.txt").toPath(), "first text".getBytes());
        Files.write(new File(dir, "b.txt").toPath(), "second text".getBytes());
    }

    private ReaderView reader() {
        return WebTest.find(host.activity.getWindow().getDecorView(), ReaderView.class);
    }

    private String shown() {
        return WebTest.find(reader(), TextView.class).getText().toString();
    }

    private void open(String name) {
        host.run("fm.filereader", "open", "{\"path\":\"" + new File(dir, name) + "\",\"x\":10,\"y\":20,\"width\":300,\"height\":200}", null);
    }

    /**
     * Runs main-looper work queued for the next 500 ms, such as animation steps, before the test
     * checks that the reader is gone.
     */
    private void animate() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void openResizeAndClose() {
        open("a.txt");
        assertEquals("first text", shown());
        // Position and size apply to the reader's parent: x 10 sets its X and height 200 its
        // layout height, and resize then changes that height to 50.
        View parent = (View) reader().getParent();
        assertEquals(10f, parent.getX(), 0);
        assertEquals(200, parent.getLayoutParams().height);
        host.run("fm.filereader", "resize", "{\"x\":0,\"y\":0,\"width\":100,\"height\":50}", null);
        assertEquals(50, parent.getLayoutParams().height);
        host.run("fm.filereader", "close", "{\"immediate\":true}", null);
        animate();
        assertNull(reader());
    }

    @Test
    public void theBackKeyAndAPageChangeClose() {
        open("a.txt");
        Model.onKeyDown(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Host.idle lets the back key's work run before the animation time is advanced.
        Host.idle();
        animate();
        assertNull(reader());

        open("b.txt");
        assertNotNull(reader());
        // Both the web plugin and the reader are told that a new page started, after which the
        // open reader must close.
        Model.getPluginManager().getPlugin("fm.web").onPageStarted("http://127.0.0.1/next.html", null);
        Model.getPluginManager().getPlugin("fm.filereader").onPageStarted("http://127.0.0.1/next.html", null);
        animate();
        assertNull(reader());
    }

    @Test
    public void missingAndUnsupportedFilesAreReadErrors() throws Exception {
        open("none.txt");
        // A missing path raises readError with "noexist" and an unsupported extension with
        // "nosupport", and neither leaves a reader on screen.
        assertEquals("noexist", host.await("readError"));
        Files.write(new File(dir, "c.docx").toPath(), new byte[]{1});
        open("c.docx");
        assertEquals("nosupport", host.await("readError"));
        assertNull(reader());
    }
}
