/*
 * Queues downloads keyed by their target file and hands them to background threads. addTask drops
 * a task whose file is already pending, appends the new task and, unless the dispatching flag is
 * set, starts one QueueDispatcher. That dispatcher reaches the lists, counter, mode and handler
 * only through the static accessors below. Each DownloadThread runs HttpUtil.downloadFile and
 * gives its slot back in activeCount when done. activeCount and dispatching are guarded by the
 * queue's own monitor, which addTask also holds while it changes both lists.
 */
package app.download;

import android.os.Handler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DownloadQueue
{
    /**
     * getPendingTasks returns this list live. A check-then-act over it needs the queue monitor,
     * because the list's own lock covers only single calls.
     */
    private final List<PendingTask> pendingTasks = Collections.synchronizedList(new ArrayList<PendingTask>());
    // Keys (a task's file) stand at the same positions as their tasks.
    private final List<String> pendingKeys = Collections.synchronizedList(new ArrayList<String>());
    private final Handler handler;
    private final int queueMode;
    /**
     * Counts the downloads running now. incrementActiveCount raises it and DownloadThread lowers
     * it, both under the queue monitor.
     */
    private int activeCount;
    private boolean dispatching;

    // With queueMode 1000 the newest pending task starts first, otherwise the oldest.
    public DownloadQueue(Handler handler, int queueMode)
    {
        this.handler = handler;
        this.queueMode = queueMode;
    }

    public void addTask(String url, String file, boolean replaceExisted)
    {
        synchronized (this)
        {
            // Duplicates are judged by file alone, so a task with a different URL for a pending
            // file is dropped without notice.
            if (pendingKeys.contains(file))
            {
                return;
            }
            // The key goes in first: a task the dispatcher can see always has its key.
            pendingKeys.add(file);
            pendingTasks.add(new PendingTask(url, file, replaceExisted));
            if (dispatching)
            {
                return;
            }
            // The flag is set inside the lock, so two racing callers start at most one dispatcher
            // while it stays set.
            dispatching = true;
        }
        new QueueDispatcher(this).start();
    }

    static List<PendingTask> getPendingTasks(DownloadQueue queue)
    {
        return queue.pendingTasks;
    }

    static List<String> getPendingKeys(DownloadQueue queue)
    {
        return queue.pendingKeys;
    }

    static int getActiveCount(DownloadQueue queue)
    {
        synchronized (queue)
        {
            return queue.activeCount;
        }
    }

    static void incrementActiveCount(DownloadQueue queue)
    {
        synchronized (queue)
        {
            queue.activeCount++;
        }
    }

    static int getQueueMode(DownloadQueue queue)
    {
        return queue.queueMode;
    }

    static Handler getHandler(DownloadQueue queue)
    {
        return queue.handler;
    }

    static void setDispatching(DownloadQueue queue, boolean dispatching)
    {
        synchronized (queue)
        {
            queue.dispatching = dispatching;
        }
    }

    /**
     * An interrupt ends the sleep early; its trace is printed and it is not rethrown.
     */
    static void pause(DownloadQueue queue, long millis)
    {
        try
        {
            Thread.sleep(millis);
        } catch (InterruptedException e)
        {
            e.printStackTrace();
        }
    }

    static class PendingTask
    {
        final String url;
        final String file;
        final boolean replaceExisted;

        PendingTask(String url, String file, boolean replaceExisted)
        {
            this.url = url;
            this.file = file;
            this.replaceExisted = replaceExisted;
        }
    }

    static class DownloadThread extends Thread
    {
        final DownloadQueue queue;
        final PendingTask task;

        DownloadThread(DownloadQueue queue, PendingTask task)
        {
            this.queue = queue;
            this.task = task;
        }

        @Override
        public void run()
        {
            try
            {
                HttpUtil.downloadFile(task.url, task.file, task.replaceExisted);
            } finally
            {
                // Frees the slot, so the next pending task can start.
                synchronized (queue)
                {
                    // This runs in finally, so a download that throws still gives its slot back.
                    queue.activeCount--;
                }
            }
        }
    }
}
