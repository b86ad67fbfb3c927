/*
 * Uploads a 300000-byte random file through FtpUtils.upload to a LocalFtp server rooted in a
 * temporary folder. The tests check that missing folders are created, that a partial remote file
 * is resumed, that a larger one is replaced, and that a wrong password fails. upload() registers
 * the task under id 7 in the static FtpUtils.taskMap and checks that the entry is gone afterwards,
 * whether the upload succeeded or not.
 */
package com.car.jt808service.ftp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.car.client.LocalFtp;
import com.car.jt808service.FtpTask;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FtpUtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private LocalFtp server;
    private File home;
    private File source;
    private final byte[] data = new byte[300000];

    @Before
    public void startServer() throws Exception {
        home = tmp.newFolder("home");
        server = new LocalFtp(home);
        // Seed 1 gives the same bytes on every run.
        new Random(1).nextBytes(data);
        source = tmp.newFile("clip.bin");
        Files.write(source.toPath(), data);
    }

    @After
    public void stopServer() {
        server.close();
    }

    private boolean upload(String password) {
        // Neither remote folder exists at first, so upload must create media and 2024 before
        // storing the file.
        FtpTask task = new FtpTask(null, 7, source.getPath(), "media/2024/clip.bin", "127.0.0.1", server.port, "car", password, 0);
        FtpUtils.taskMap.put(7, task);
        boolean ok = FtpUtils.upload(task);
        assertFalse(FtpUtils.taskMap.containsKey(7));
        return ok;
    }

    @Test
    public void uploadsIntoNewFoldersAndResumesAPartialFile() throws Exception {
        File remote = new File(home, "media/2024/clip.bin");
        assertTrue(upload("pw"));
        assertArrayEquals(data, Files.readAllBytes(remote.toPath()));

        // A partial remote copy whose head differs from the source: only a resumed transfer
        // (REST + STOR from its size) keeps that head and appends the rest.
        byte[] head = new byte[100000];
        Files.write(remote.toPath(), head);
        assertTrue(upload("pw"));
        byte[] got = Files.readAllBytes(remote.toPath());
        assertArrayEquals(head, Arrays.copyOf(got, head.length));
        assertArrayEquals(Arrays.copyOfRange(data, head.length, data.length), Arrays.copyOfRange(got, head.length, got.length));

        // A remote file larger than the source is deleted and sent again whole.
        Files.write(remote.toPath(), new byte[data.length + 10]);
        assertTrue(upload("pw"));
        assertArrayEquals(data, Files.readAllBytes(remote.toPath()));
    }

    @Test
    public void wrongPasswordFails() {
        // Login fails, upload returns false, and the task is still removed from taskMap.
        assertFalse(upload("wrong"));
    }
}
