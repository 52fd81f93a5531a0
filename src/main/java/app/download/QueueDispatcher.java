package app.download;

class QueueDispatcher extends Thread
{
    final DownloadQueue queue;

    QueueDispatcher(DownloadQueue queue)
    {
        this.queue = queue;
    }

    @Override
    public void run()
    {
        do
        {
            // Reread each pass, so tasks queued during a wait are still dispatched.
            int size = DownloadQueue.getPendingTasks(queue).size();
            int index = 0;
            if (size <= 0)
            {
                break;
            }
            // At most three downloads run at once; wait for a free slot.
            if (DownloadQueue.getActiveCount(queue) >= 3)
            {
                DownloadQueue.pause(queue, 300L);
            } else
            {
                DownloadQueue.incrementActiveCount(queue);
                // Mode 1000 takes the most recently queued task instead of the oldest.
                if (DownloadQueue.getQueueMode(queue) == 1000)
                {
                    index = size - 1;
                }
                DownloadQueue.PendingTask task = DownloadQueue.getPendingTasks(queue).get(index);
                DownloadQueue.getPendingTasks(queue).remove(index);
                // Removing the key at the same index keeps keys and tasks aligned by position.
                DownloadQueue.getPendingKeys(queue).remove(index);
                new DownloadQueue.DownloadThread(queue, task).start();
            }
        } while (true);
        // Reached only when nothing is pending; the dispatching flag clears first, so a
        // task that the handler queues on hearing 1 starts a new dispatcher.
        DownloadQueue.setDispatching(queue, false);
        DownloadQueue.getHandler(queue).sendEmptyMessage(1);
    }
}
