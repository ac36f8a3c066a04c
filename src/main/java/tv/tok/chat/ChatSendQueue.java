package tv.tok.chat;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import tv.tok.AppConfig;
import tv.tok.util.NamedRunnable;

/**
 * Single worker thread sending tasks in FIFO order. The queue monitor guards queue,
 * pendingCallbacks, currentTask and the worker start.
 */
class ChatSendQueue {
    private static final List<ChatSendTask> queue = new ArrayList<>();
    private static final List<Runnable> pendingCallbacks = new ArrayList<>();
    private static Thread workerThread = null;

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    // task currently executed by the worker
    @SuppressLint("StaticFieldLeak")
    private static ChatSendTask currentTask = null;

    public static void enqueue(ChatSendTask task) {
        synchronized (queue) {
            queue.add(task);
            // The worker starts lazily and exits after one idle second. The next enqueue then
            // starts a new one; notify wakes a waiting worker early.
            if (workerThread == null) {
                workerThread = new Thread(new SendWorker());
                workerThread.start();
            } else {
                queue.notify();
            }
        }
    }

    /**
     * check if a task for specific message is pending or running
     * @param id the message id
     * @return true if a matching task was found
     */
    public static boolean hasTask(int id) {
        synchronized (queue) {
            boolean found = false;
            if (currentTask != null) {
                if (currentTask.getMessageId() == id) {
                    // the task is running
                    found = true;
                }
            }

            if (!found) {
                for (int i=0; i < queue.size(); i++) {
                    if (queue.get(i).getMessageId() == id) {
                        found = true;
                        break;
                    }
                }
            }

            return found;
        }
    }

    /**
     * cancel a send task from queue or interrupt running if matched <code>id</code>
     *
     * @param id the message id
     * @param callback run once the task is cancelled, may be null
     * @return true if a matching task was found
     */
    public static boolean cancelTask(int id, Runnable callback) {
        synchronized (queue) {
            boolean cancelled = false;
            if (currentTask != null) {
                if (currentTask.getMessageId() == id) {
                    // the task is running
                    // interrupt worker
                    cancelled = true;
                    // For the running task the callback is deferred. The worker posts it to the
                    // main thread only after execute returns. A queued task is instead removed and
                    // its callback runs at once on the caller's thread.
                    if (callback != null) {
                        pendingCallbacks.add(callback);
                    }
                    workerThread.interrupt();
                }
            }

            if (!cancelled) {
                int index = -1;
                for (int i=0; i < queue.size(); i++) {
                    if (queue.get(i).getMessageId() == id) {
                        index = i;
                        break;
                    }
                }

                if (index != -1) {
                    queue.remove(index);
                    cancelled = true;
                    if (callback != null) {
                        callback.run();
                    }
                }
            }

            return cancelled;
        }
    }

    private static class SendWorker extends NamedRunnable {

        private SendWorker() {
            super(AppConfig.appContext, "TOK.tv-ChatTaskQueue");
        }

        @Override
        public void runTask() {
            while (true) {
                boolean interrupted = false;
                synchronized (queue) {
                    // Wait at most one second for work. Being interrupted here, or still finding
                    // the queue empty, ends the worker.
                    if (queue.size() == 0) {
                        try {
                            queue.wait(1000);
                        } catch (InterruptedException e) {
                            workerThread = null;
                            break;
                        }
                    }

                    if (queue.size() == 0) {
                        workerThread = null;
                        break;
                    }

                    // currentTask is set under the lock so hasTask and cancelTask see it. execute
                    // runs outside the lock so enqueue and cancel are not blocked during a send.
                    currentTask = queue.remove(0);
                }

                try {
                    currentTask.execute();
                } catch (InterruptedException e) {
                    interrupted = true;
                } catch (Throwable t) {
                    Log.e(AppConfig.logTag,
                            "unexpected exception while executing chat send task", t);
                }


                synchronized (queue) {
                    // Thread.interrupted() reads and clears the flag. An interruption cancels the
                    // running task only; the worker goes on with the tasks still queued.
                    if (Thread.interrupted() || interrupted) {
                        // call pending callbacks on current task cancellation
                        for (Runnable r : pendingCallbacks) {
                            mainHandler.post(r);
                        }
                    }

                    currentTask = null;
                    pendingCallbacks.clear();
                }
            }
        }
    }
}
