/*
 * Tests the zerr log behind util.errorLog: component loggers and level filtering, the in-memory
 * buffer of recent lines, the exception thrown for LEXIT, and lines written to a file after
 * util.start. The log is a shared singleton, so reset() restores debug, test mode and the
 * file-name format and calls uninit after each test. File writes happen on zerr's own thread, so
 * the file checks poll with await.
 */
package com.dorvobex.pnet;

import static org.junit.Assert.*;

import android.app.Application;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class zerrTest {
    /**
     * This is the same object as util.errorLog, which lastLine reads.
     */
    private final zerr z = util.errorLog;

    @After
    public void reset() {
        z.set_is_debug(false);
        z.set_is_test(false);
        z.set_filename_fmt("");
        z.uninit();
    }

    // zerr writes on its own thread
    private static void await(Callable<Boolean> done) throws Exception {
        // Retries done every 10 ms and fails once 5 s have passed without it becoming true.
        for (long end = System.currentTimeMillis() + 5000; !done.call(); Thread.sleep(10))
            assertTrue("timed out", System.currentTimeMillis() < end);
    }

    private static String read(File file) throws Exception {
        // A missing file reads as empty, so polling before the file exists does not throw.
        return file.isFile() ? new String(util.readFile(file.getPath()), StandardCharsets.UTF_8) : "";
    }

    private static String lastLine() {
        String[] lines = util.errorLog.get_recent_logs().split("\n");
        return lines[lines.length - 1];
    }

    @Test
    public void componentLoggerLogsByLevelDebugWhenSetAndKeepsLast50() {
        // err, warn and notice each leave a line ending in the component name and message; debug
        // leaves no line while debug is off.
        zerr.comp log = util.getLogger("cmp");
        log.err("e1");
        log.warn("w1");
        log.notice("n1");
        log.debug("d1");
        String[] lines = z.get_recent_logs().split("\n");
        assertTrue(lines[lines.length - 3].endsWith(" cmp e1") && lines[lines.length - 2].endsWith(" cmp w1"));
        assertTrue(lines[lines.length - 1].endsWith(" cmp n1"));
        // Once debug is on, debug lines are kept.
        z.set_is_debug(true);
        log.debug("d2");
        assertTrue(lastLine().endsWith(" d2"));
        // Sixty notices go into a buffer of 50, so k0 to k9 and every earlier line are dropped,
        // leaving k10 to k59.
        for (int i = 0; i < 60; i++) log.notice("k" + i);
        lines = z.get_recent_logs().split("\n");
        assertEquals(50, lines.length);
        assertTrue(lines[0].endsWith(" k10") && lines[49].endsWith(" k59"));
    }

    @Test
    public void levelFilterDropsBelowNoticeWhateverTheFlags() {
        // The LNOTICE line stays last: the LINFO and LDEBUG lines are dropped, even with LCONSOLE
        // set.
        z._zerr("lvl", zerr.LNOTICE | zerr.LDOFLUSH, "kept");
        z._zerr("lvl", zerr.LINFO, "info");
        z._zerr("lvl", zerr.LDEBUG | zerr.LCONSOLE, "debug");
        assertTrue(lastLine().endsWith(" lvl kept"));
    }

    @Test
    public void ldoexitThrowsAfterLogging() {
        // LEXIT logs the line first and then throws a RuntimeException whose message is the
        // component and text joined by a space.
        RuntimeException e = assertThrows(RuntimeException.class, () -> z._zerr("ex", zerr.LEXIT, "bye"));
        assertEquals("ex bye", e.getMessage());
        assertTrue(lastLine().endsWith(" ex bye"));
    }

    @Test
    public void linesReachLogFileOnceReadyEncryptedUnlessTest() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        int starts = util.currentStartId();
        // Setting a format and calling uninit leaves zerr not ready, so a line logged now is not
        // written and the file does not exist yet.
        z.set_filename_fmt("%s.log");
        z.uninit();
        util.getLogger("file").err("secret");
        File file = new File(z.get_log_filename(app.getPackageName()));
        assertFalse(file.exists());
        // util.start raises the start id by one and opens the log file in the app's files
        // directory.
        util.start(app);
        assertEquals(starts + 1, util.currentStartId());
        assertEquals(file, z.get_file());
        assertEquals(app.getFilesDir(), file.getParentFile());
        StringBuilder plain = new StringBuilder();
        // Each non-empty file line is decrypted until the joined text ends with the logged line;
        // the raw file must not contain the text in the clear.
        await(() -> {
            plain.setLength(0);
            for (String line : read(file).split("\n")) if (!line.isEmpty()) plain.append(util.decrypt(line));
            return plain.toString().endsWith(" file secret\n");
        });
        assertFalse(read(file).contains("secret"));
        z.uninit();
        // In test mode after set_ready, lines are written to the file unencrypted.
        z.set_is_test(true);
        z.set_ready();
        util.getLogger("file").err("plain");
        await(() -> read(file).endsWith(" plain\n"));
    }

    @Test
    public void rotationPast2MiBClosesWriterAndRenamesFileOntoItself() throws Exception {
        Field fw = zerr.class.getDeclaredField("m_fw");
        fw.setAccessible(true);
        z.set_filename_fmt("%s.log");
        z.set_is_test(true);
        util.start(RuntimeEnvironment.getApplication());
        File file = z.get_file();
        // 2 MiB of x plus the line prefix takes the file past the 2 MiB rotation size.
        char[] big = new char[2 * 1024 * 1024];
        Arrays.fill(big, 'x');
        util.getLogger("rot").err(new String(big));
        util.getLogger("rot").err("after");
        // the rotated name is the log file's own: it stays, grows, and each line closes the writer
        await(() -> read(file).endsWith(" after\n") && fw.get(z) == null);
        // The file is larger than the big message and still holds its tail, so rotation did not
        // truncate it.
        assertTrue(file.length() > big.length && read(file).contains("xxx\n"));
    }
}
