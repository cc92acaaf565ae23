/*
 * Holds one download's builder settings and its progress, and turns download events into listener
 * callbacks on TaskExecutor and record writes through DownloadStore. An atomic state is the shared
 * gate: once it is 5 (cancelled), setState rejects other values and the notify methods skip their
 * work. cancel stops the Future and the HTTP Call, then reports through notifyError, whose
 * notified flag lets only the first caller report. handleFailure re-queues through
 * DownloadDispatcher.retry until maxRetries is used up, then reports failure. Completion, cancel
 * and final failure each end in release, which drops the listener and removes the request from the
 * dispatcher.
 */
package com.mbridge.msdk.config.component.load.downloader.core;

import android.text.TextUtils;

import com.mbridge.msdk.config.component.load.downloader.DownloadError;
import com.mbridge.msdk.config.component.load.downloader.DownloadInfo;
import com.mbridge.msdk.config.component.load.downloader.DownloadListener;
import com.mbridge.msdk.config.component.load.downloader.DownloadProgress;
import com.mbridge.msdk.config.component.load.downloader.database.DownloadRecords;
import com.mbridge.msdk.foundation.tools.LogUtil;
import com.mbridge.msdk.thrid.okhttp.Call;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class DownloadRequest {
    private int statusCode;
    private String filePath;
    private volatile long contentLength;
    private String url;
    private DownloadInfo downloadInfo;
    private volatile DownloadListener listener;
    private Future task;
    private long createTime;
    private int priority;
    /**
     * Raised only in handleFailure's executor task and compared against maxRetries.
     */
    private volatile int retryCount = 0;
    private int maxRetries;
    private long timeout;
    /**
     * Kept so cancel can abort the in-flight request.
     */
    private volatile Call call;
    // State 5 marks a cancelled request.
    private final AtomicInteger state = new AtomicInteger(9);
    private long rangeStart;
    private long rangeEnd;
    /**
     * Makes notifyError report at most once, even when cancel and a cancelled failure both reach
     * it.
     */
    private final AtomicBoolean notified = new AtomicBoolean(false);
    private HashMap<String, List<String>> headers;
    private Map<String, String> extras;
    private volatile long downloadedBytes = 0L;
    /**
     * Keeps the builder's headers and extras maps as given.
     */
    DownloadRequest(DownloadRequestBuilder builder) {
        headers = builder.headers;
        priority = builder.priority;
        rangeStart = builder.rangeStart;
        rangeEnd = builder.rangeEnd;
        url = builder.url;
        downloadInfo = builder.downloadInfo;
        timeout = builder.timeout;
        listener = builder.listener;
        maxRetries = builder.maxRetries;
        createTime = builder.createTime;
        extras = builder.extras;
    }

    public HashMap<String, List<String>> getHeaders() {
        return headers;
    }

    public long getRangeStart() {
        return rangeStart;
    }

    public int getStatusCode() {
        return statusCode;
    }



    public int getState() {
        return state.get();
    }
    public long getCreateTime() {
        return createTime;

    }


    public long getDownloadedBytes() {
        return downloadedBytes;
    }

    public String getUrl() {
        return url;
    }

    public long getTimeout() {
        return timeout;
    }

    public void schedule() {
        DownloadDispatcher.getInstance().enqueue(this);
    }


    public long getRangeEnd() {
        return rangeEnd;
    }

    public DownloadInfo getDownloadInfo() {
        return downloadInfo;
    }
    public int getPriority() {
        return priority;
    }
    /**
     * Null when the request has no DownloadInfo.
     */
    public String getDownloadUrl(){
        if(downloadInfo != null){
            return downloadInfo.getDownloadUrl();
        }
        return null;
    }
    public long getContentLength() {
        return contentLength;
    }

    public static DownloadRequest create(DownloadRequestBuilder builder) {
        return new DownloadRequest(builder);
    }

    /**
     * Retries until the compare-and-set succeeds, so a concurrent cancel is never overwritten.
     * Example: state is 7, a cancel stores 5 between the read and the swap, the swap fails, the
     * loop rereads 5 and returns.
     */
    public void setState(int newState) {
        int current;
        do {
            current = state.get();
            if (current == 5 && newState != 5) {
                // A cancelled request only accepts another cancel.
                return;
            }
        } while (!state.compareAndSet(current, newState));
    }

    /**
     * The listener call runs on the executor while the record update runs on the calling thread,
     * so their order is not fixed.
     */
    public void notifyStart(final DownloadInfo info) {
        if (state.get() != 5) {
            TaskExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (listener != null) {
                            listener.onStart(info);
                        }
                    }catch (Exception e){
                        LogUtil.error("DownloadRequest",e.getMessage());
                    }
                }
            });
            // The record is written with status 0, the current bytes and the content length.
            DownloadStore.getInstance().getRecordDao().updateRecord(DownloadRecords.create(
                    info.getDownloadUrl(),
                    info.getId(),
                    System.currentTimeMillis(),
                    0L,
                    System.currentTimeMillis(),
                    getDownloadedBytes(),
                    getContentLength()
                    ,0,
                    filePath,0,"",
                    info.getSourceType(),info.getSourceId()
            ),
                    info.getId());
        }
    }
    public void notifyPause(final DownloadInfo info) {
        if (state.get() != 5) {
            TaskExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (listener != null) {
                            listener.onPause(info);
                        }
                    }catch (Exception e){
                        LogUtil.error("DownloadRequest",e.getMessage());
                    }
                }
            });
            // Pause uses saveRecord with status 2 rather than updateRecord.
            DownloadStore.getInstance().getRecordDao().saveRecord(DownloadRecords.create(
                    info.getDownloadUrl(),
                    info.getId(),
                    System.currentTimeMillis(),
                    0L,
                    System.currentTimeMillis(),
                    getDownloadedBytes(),
                    getContentLength()
                    ,0,
                    filePath,2,"",
                    info.getSourceType(),info.getSourceId()
            ));
        }
    }

    public void cancel(DownloadInfo info) {
        // Set first so notify calls and setState made while stopping already see the cancellation.
        state.set(5);
        Future currentTask = task;
        if (currentTask != null) {
            // With false, a thread already running the task is not interrupted.
            currentTask.cancel(false);
        }
        // Read once into a local because releaseCall may clear the field meanwhile.
        Call currentCall = call;
        if (currentCall != null) {
            currentCall.cancel();
        }
        notifyError(info);
    }

    public void notifyComplete(final DownloadInfo info) {
        if (state.get() == 5) {
            return;
        }
        // The state becomes 1 and the record is written with status 1 and the info's finish time.
        setState(1);
        DownloadStore.getInstance().getRecordDao()
                .updateRecord(
                        DownloadRecords.create(
                                info.getDownloadUrl(),
                                info.getId(),
                                info.getCreateTime(),
                                info.getFinishTime(),
                                System.currentTimeMillis(),
                                getDownloadedBytes(),
                                getContentLength(),
                                info.getDownloadType(),
                                filePath,
                                1,
                                info.getExtraData(),
                                info.getSourceType(),
                                info.getSourceId()
                        ),
                        info.getId()
                );
        TaskExecutor.getInstance().execute(new Runnable() {

            @Override
            public void run() {
                try{
                    // Copies response headers from extras into the info before the listener sees
                    // it.
                    if(extras != null && !extras.isEmpty()) {
                        String responseHeaders = extras.get("responseHeaders");
                        if (!TextUtils.isEmpty(responseHeaders)) {
                            info.addExtra("responseHeaders", responseHeaders);
                        }
                    }
                    if (listener != null) {
                        listener.onComplete(info);
                    }
                }catch (Exception e){
                    LogUtil.error("DownloadRequest",e.getMessage());
                }finally {
                    // Runs even if the listener throws, so the request always leaves the
                    // dispatcher.
                    release();
                }
            }
        });
    }

    public void setDownloadedBytes(long downloadedBytes) {
        this.downloadedBytes = downloadedBytes;
    }
    void setCall(Call call) {
        this.call = call;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setTask(Future task) {
        this.task = task;
    }

    /**
     * Clears only if the stored call is the given one, so a call stored later is kept.
     */
    void releaseCall(Call call) {
        if (this.call == call) {
            this.call = null;
        }
    }

    /**
     * Nulling the listener makes any still-queued notify task do nothing.
     */
    private void release() {
        listener = null;
        DownloadDispatcher.getInstance().remove(this);
    }

    public void notifyError(final DownloadInfo info) {
        // The first caller wins; later calls return at once.
        if (!notified.compareAndSet(false, true)) {
            return;
        }
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (listener != null) {
                        listener.onCancel(info);
                    }
                }catch (Exception e){
                    LogUtil.error("DownloadRequest",e.getMessage());
                }finally {
                    release();
                }
            }
        });
    }
    /**
     * The failure record is written at once, while the choice between retry and report is made
     * later on the executor.
     */
    public void handleFailure(final DownloadInfo info,final DownloadError error){
        if (state.get() != 5) {
            setState(4);
            TaskExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                        try {
                            // Cancelled after the task was queued: report a cancel instead of
                            // retrying or failing.
                            if (state.get() == 5) {
                                notifyError(info);
                                return;
                            }
                            // Example with maxRetries 2: the first two failures retry (retryCount
                            // 0 to 1, 1 to 2); the third sees 2 < 2 false and reports onFailure.
                            if (retryCount < maxRetries) {
                                setState(7);
                                retryCount++;
                                // No release here, so the request stays registered with the
                                // dispatcher.
                                DownloadDispatcher.getInstance().retry(DownloadRequest.this);
                            } else {
                                setState(4);
                                try {
                                    if (listener != null) {
                                        listener.onFailure(info, error);
                                    }
                                } finally {
                                    release();
                                }
                            }
                        } catch (Exception e) {
                            LogUtil.error("DownloadRequest", e.getMessage());
                        }
                    }
            });
            // Used when the error carries no exception.
            String errorMessage = "unknown error";
            if (error.getException() != null) {
                errorMessage = error.getException().getMessage();
            }
            LogUtil.error("DownloadRequest", errorMessage);
            // Status 4 with zero finish and update times is written on every uncancelled failure,
            // including those that go on to retry.
            DownloadStore.getInstance().getRecordDao().updateRecord(
                    DownloadRecords.create(
                            info.getDownloadUrl(),
                            info.getId(),
                            info.getCreateTime(),
                            0L,
                            0L,
                            getDownloadedBytes(),
                            getContentLength(),
                            info.getDownloadType(),
                            filePath,
                            4,"",
                            info.getSourceType(),info.getSourceId()
                    ),
                    info.getId()
            );

        }
    }

    public void setContentLength(long contentLength) {
        this.contentLength = contentLength;
    }

    /**
     * Progress posts only a listener task; no record is written.
     */
    public void notifyProgress(final DownloadInfo info,final DownloadProgress data) {
        if (state.get() != 5) {
            TaskExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (listener != null) {
                            listener.onProgress(info,data);
                        }
                    }catch (Exception e){
                        LogUtil.error("DownloadRequest",e.getMessage());
                    }
                }
            });
        }
    }

}
