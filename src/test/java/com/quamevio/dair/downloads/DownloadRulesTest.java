/*
 * Tests FileDownLoad, taken from DownLoadFactory, directly and without any screen. It covers how a
 * task's state is read from the files on disk, the limit of three running downloads with a waiting
 * queue behind them, failure on a server error, and resume and pause. Files are found with
 * DownloadsTest's saved and tmp helpers, and runUntil steps Host's clock until a condition holds.
 * The server from AppTest serves tone_1.wav, which is 16044 bytes long, and that length is passed
 * as maxLength.
 */
package com.quamevio.dair.downloads;

import static com.quamevio.dair.downloads.DownloadsTest.runUntil;
import static com.quamevio.dair.downloads.DownloadsTest.saved;
import static com.quamevio.dair.downloads.DownloadsTest.served;
import static com.quamevio.dair.downloads.DownloadsTest.tmp;
import static com.quamevio.dair.net.download.DownLoadState.STATE_DOWNLOADED;
import static com.quamevio.dair.net.download.DownLoadState.STATE_DOWNLOADING;
import static com.quamevio.dair.net.download.DownLoadState.STATE_DOWNLOAD_FAILED;
import static com.quamevio.dair.net.download.DownLoadState.STATE_PAUSE_DOWNLOAD;
import static com.quamevio.dair.net.download.DownLoadState.STATE_UN_DOWNLOAD;
import static com.quamevio.dair.net.download.DownLoadState.STATE_WAITING_DOWNLOAD;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.quamevio.dair.AppTest;
import com.quamevio.dair.net.download.DownLoadFactory;
import com.quamevio.dair.net.download.DownLoadInfo;
import com.quamevio.dair.net.download.FileDownLoad;

import org.junit.Test;

import java.nio.file.Files;
import java.util.Arrays;

import host.Host;

/** The rules the downloads rest on, through the app's download manager. */
public class DownloadRulesTest extends AppTest {

    private final FileDownLoad manager = DownLoadFactory.getDownLoadManager();

    private DownLoadInfo info(String name) {
        // Every task points at the same served file and differs only by name. So the name alone
        // decides which .mp3 and .tmp files a task reads and writes.
        return DownLoadInfo.newBuilder(server.baseUrl() + "media/tone_1.wav").name(name).maxLength(16044).build();
    }

    @Test
    public void stateIsReadFromDisk() throws Exception {
        // A complete .mp3 counts as downloaded. A .tmp holding 8022 of 16044 bytes counts as
        // paused: getDownLoadState fills in curLength as 8022 and progress as 8022 × 100 / 16044 =
        // 50. With neither file there, the task counts as not downloaded.
        Files.write(saved("done").toPath(), served("tone_1.wav"));
        Files.write(tmp("half").toPath(), Arrays.copyOf(served("tone_1.wav"), 8022));
        DownLoadInfo half = info("half");
        assertEquals(STATE_DOWNLOADED, manager.getDownLoadState(info("done")));
        assertEquals(STATE_PAUSE_DOWNLOAD, manager.getDownLoadState(half));
        assertEquals(8022, half.getCurLength());
        assertEquals(50, half.getProgress());
        assertEquals(STATE_UN_DOWNLOAD, manager.getDownLoadState(info("none")));
    }

    @Test
    public void atMostThreeRunAndACancelledWaitingTaskNeverStarts() {
        // Slowing the server keeps the first three tasks running while the states are read.
        server.setAudioRate(4096);
        DownLoadInfo[] tasks = {info("q0"), info("q1"), info("q2"), info("q3"), info("q4")};
        for (DownLoadInfo task : tasks) {
            manager.start(task);
        }
        assertEquals(Arrays.asList(STATE_DOWNLOADING, STATE_DOWNLOADING, STATE_DOWNLOADING, STATE_WAITING_DOWNLOAD, STATE_WAITING_DOWNLOAD),
                Arrays.asList(tasks[0].getCurState(), tasks[1].getCurState(), tasks[2].getCurState(), tasks[3].getCurState(), tasks[4].getCurState()));
        // q4 is cancelled while it is still waiting. The test then waits until q3, which starts
        // when a slot frees, is done, and 2 s more. q4 must never have created a file, and it goes
        // back to not downloaded.
        manager.cancel(tasks[4]);
        runUntil(() -> saved("q3").exists());
        Host.run(2000);
        assertFalse(saved("q4").exists() || tmp("q4").exists());
        assertEquals(STATE_UN_DOWNLOAD, tasks[4].getCurState());
    }

    @Test
    public void aServerErrorFailsTheTask() {
        // The server answers gone.wav with an error, so the task has to end up failed, and
        // runUntil asserts that it does.
        DownLoadInfo gone = DownLoadInfo.newBuilder(server.baseUrl() + "media/gone.wav").name("gone").maxLength(16044).build();
        manager.start(gone);
        runUntil(() -> gone.getCurState() == STATE_DOWNLOAD_FAILED);
    }

    @Test
    public void resumeTakesTheRestAndAPauseEndsTheTaskQuietly() throws Exception {
        // With 10000 bytes already in the .tmp, start resumes from there. The byte-for-byte
        // compare fails if the rest is appended at the wrong offset.
        Files.write(tmp("rest").toPath(), Arrays.copyOf(served("tone_1.wav"), 10000));
        manager.start(info("rest"));
        runUntil(() -> saved("rest").exists());
        assertArrayEquals(served("tone_1.wav"), Files.readAllBytes(saved("rest").toPath()));
        // paused at once, while its request is still on its way, or again just after a resume
        server.setAudioRate(4096);
        // The first pause comes after 0, 5, … 45 ms, so it lands at different points of the
        // request. The second comes 100 ms after a restart. Host.crashes must stay empty: none of
        // these races may throw.
        for (int i = 0; i < 10; i++) {
            DownLoadInfo task = info("p" + i);
            manager.start(task);
            Thread.sleep(i * 5);
            manager.pause(task);
            manager.start(task);
            Host.run(100);
            manager.pause(task);
        }
        Host.run(1000);
        assertEquals(Arrays.asList(), Host.crashes());
    }
}
