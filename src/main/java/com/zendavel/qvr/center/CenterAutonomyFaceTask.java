package com.zendavel.qvr.center;

import com.zendavel.qvr.async.QVRRequest;
import com.lanmetro.common.library.datastruct.QCL_Server;

import java.util.Map;

/**
 * 人臉 metadata 查詢任務 — 繼承 {@link QVRRequest}，在 worker 呼
 * {@link CenterFaceMetadataApi#queryFaceMetadata}，結果經 {@code onDone}
 * 交給 {@link Callback}。
 *
 * <p>使用方式：
 *
 * <pre>{@code
 * new CenterAutonomyFaceTask(center, autonomy, spData, result -> {
 *     Map<String, Object> metaMap = result;
 * });
 * }</pre>
 */
public class CenterAutonomyFaceTask extends QVRRequest<Map<String, Object>> {

    /**
     * {@code result} 為查詢結果；worker 拋 exception 時 onError 內
     * callback {@code onResult(null)}。
     */
    public interface Callback {
        void onResult(Map<String, Object> result);
    }

    private final QCL_Server mCenterServer;
    private final CenterAutonomy mAutonomy;
    private final Map<String, Object> mSpData;
    private final Callback mCallback;

    public CenterAutonomyFaceTask(QCL_Server centerServer, CenterAutonomy autonomy,
                                    Map<String, Object> spData, Callback callback) {
        mCenterServer = centerServer;
        mAutonomy = autonomy;
        mSpData = spData;
        mCallback = callback;
    }

    /**
     * Runs on the worker thread. An exception thrown here goes to onError instead of onDone.
     */
    @Override protected Map<String, Object> doWork() {
        return CenterFaceMetadataApi.queryFaceMetadata(
                mCenterServer, mAutonomy, mSpData);
    }

    @Override protected void onDone(Map<String, Object> result) {
        // mCallback is called without a null check, so it must be supplied.
        mCallback.onResult(result);
    }

    @Override protected void onError(Exception e) {
        // The base handling runs first. Callers then get null and cannot tell a failure from a
        // null query result.
        super.onError(e);
        mCallback.onResult(null);
    }
}
