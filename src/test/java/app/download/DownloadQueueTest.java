/*
 * Drives DownloadQueue against a local MockWebServer. The server's dispatcher records each request
 * path, counts overlapping requests, and holds /hold requests on a semaphore. Tests queue tasks
 * through queue() and poll with waitFor until the files hold the server's bodies. They then check
 * the peak concurrency, which task each queue mode starts first, and whether a task added from the
 * completion callback still runs. The handler records message codes instead of posting them.
 */
package app.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadQueueTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private MockWebServer server;
    /**
     * Holds request paths in arrival order; index 3 is the first task started after the three held
     * ones.
     */
    private final List<String> paths = Collections.synchronizedList(new ArrayList<String>());
    private final List<Integer> messages = Collections.synchronizedList(new ArrayList<Integer>());
    // Requests whose path starts with /hold wait for a permit; others take a short while.
    private final Semaphore release = new Semaphore(0);
    /**
     * Both fields are guarded by the test instance's monitor, because server threads update them
     * concurrently.
     */
    private int inFlight;
    private int maxInFlight;
    private DownloadQueue queue;

    // Handles each message at once, on the thread that sends it.
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
            messages.add(msg.what);
            return true;
        }
    };

    @Before
    public void startServer() throws Exception {
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                synchronized (DownloadQueueTest.this) {
                    maxInFlight = Math.max(maxInFlight, ++inFlight);
                }
                paths.add(request.getPath());
                if (request.getPath().startsWith("/hold")) {
                    release.acquire();
                } else {
                    Thread.sleep(300);
                }
                synchronized (DownloadQueueTest.this) {
                    inFlight--;
                }
                return new MockResponse().setBody("content of " + request.getPath());
            }
        });
        // Port 0 lets the system pick a free port, which getPort reads later.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    @After
    public void stopServer() throws Exception {
        // Frees any request still held, so shutdown does not wait on it.
        release.release(10);
        server.shutdown();
    }

    private void queue(String path, File dir) {
        // The file is named after the path without its leading slash, with replacement on.
        queue.addTask("http://127.0.0.1:" + server.getPort() + path, new File(dir, path.substring(1)).getPath(), true);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for up to about 10 s (500 × 20 ms), then asserts once more.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static boolean arrived(File dir, String... names) {
        try {
            for (String name : names) {
                File f = new File(dir, name);
                // The content must equal the full body, so a half-written file counts as not
                // arrived.
                if (!f.exists() || !new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).equals("content of /" + name)) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    public void runsAtMostThreeDownloadsAndNotifiesHandler() throws Exception {
        File dir = folder.newFolder();
        queue = new DownloadQueue(handler, 0);
        for (int i = 0; i < 5; i++) {
            queue("/file" + i, dir);
        }
        waitFor(() -> messages.contains(1) && arrived(dir, "file0", "file1", "file2", "file3", "file4"));
        // Five 300 ms requests queued together push the peak up to the limit instead of leaving it
        // below.
        assertEquals(3, maxInFlight);
    }

    // With the three slots busy, queues two more tasks and gives the path that starts first.
    private String firstStartedAfterBusySlots(int mode) throws Exception {
        File dir = folder.newFolder();
        // Cleared because the helper runs twice in one test.
        paths.clear();
        queue = new DownloadQueue(handler, mode);
        queue("/hold1", dir);
        queue("/hold2", dir);
        queue("/hold3", dir);
        // All three slots are now busy on held requests, so the next two tasks must wait.
        waitFor(() -> paths.size() == 3);
        queue("/older", dir);
        queue("/newer", dir);
        // One permit ends one held request; whichever waiting task starts next takes index 3.
        release.release(1);
        waitFor(() -> paths.size() == 4);
        // The other two permits free both remaining holds, so every file arrives.
        release.release(2);
        waitFor(() -> arrived(dir, "hold1", "hold2", "hold3", "older", "newer"));
        return paths.get(3);
    }

    @Test
    public void queueModeChoosesNewestOrOldestPendingTask() throws Exception {
        assertEquals("/newer", firstStartedAfterBusySlots(1000));
        assertEquals("/older", firstStartedAfterBusySlots(0));
    }

    @Test
    public void taskQueuedByHandlerOnCompletionStillRuns() throws Exception {
        File dir = folder.newFolder();
        Handler requeueing = new Handler(Looper.getMainLooper()) {
            @Override
            public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
                // The guard queues /extra only on the first completion message, from inside the
                // callback, so addTask runs while the queue is delivering its notice.
                if (msg.what == 1 && !messages.contains(1)) {
                    messages.add(1);
                    queue("/extra", dir);
                }
                return true;
            }
        };
        queue = new DownloadQueue(requeueing, 0);
        queue("/first", dir);
        waitFor(() -> arrived(dir, "first", "extra"));
    }
}
