package tv.tok.chat;

import android.content.Context;

import tv.tok.progress.ProgressListener;
import tv.tok.progress.ProgressRegistry;

/**
 * a queued task that sends a chat message
 */
abstract class ChatSendTask {
    ChatSendTask(Context context, Chat chat,
                 Message message) {
        this.messageId = message.getId();
        this.context = context;
        this.chat = chat;
        this.message = message;
        this.retryCount = 0;
    }

    public final int getMessageId() {
        return messageId;
    }

    /**
     * The progress listener is keyed "cm-" plus the message id. It is released in finally even
     * when doSend throws or is interrupted.
     */
    public final void execute() throws InterruptedException {
        ProgressListener progress = ProgressRegistry.obtain("cm-" + message.getId());
        try {
            doSend(progress);
        } finally {
            ProgressRegistry.release("cm-" + message.getId(), progress);
        }
    }

    /**
     * perform the send
     * @param progress a progress listener for the transfer
     */
    protected abstract void doSend(ProgressListener progress) throws InterruptedException;

    /**
     * callback on success
     */
    protected abstract void onSuccess();

    /**
     * callback on failure, when no retry is requested or retries are exhausted
     */
    protected abstract void onFailure();

    /**
     * retry task after a delay growing with the number of attempts
     * @param queue a flag indicating whether the task should be executed again or it
     *              should just invoke the onFailure method
     */
    void retry(boolean queue) throws InterruptedException {
         // The count grows before the check, so with queue true execute runs at most four more
         // times, sleeping 1, 2, 3 and 4 seconds; the fifth call goes to onFailure. An interrupt
         // during the sleep is rethrown, so a cancelled task stops retrying.
         this.retryCount++;
         if (queue && this.retryCount <  5) {
             try {
                 Thread.sleep(this.retryCount * 1000);
             } catch (InterruptedException ie) {
                 throw ie;
             }catch (Throwable t) {
                 // ignore
             }
             // retry operation
             execute();
         } else {
             onFailure();
         }
     }

    /**
     * callback on task completion
     */
    void complete() throws InterruptedException {
        onSuccess();
    }

    protected Context context;
    protected Chat chat;
    protected Message message;
    private int messageId;

    private int retryCount;
}
