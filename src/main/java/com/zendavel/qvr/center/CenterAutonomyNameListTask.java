package com.zendavel.qvr.center;

import com.zendavel.qvr.async.QVRRequest;
import com.lanmetro.common.library.datastruct.QCL_Server;

import java.util.List;

/**
 * 姓名清單查詢任務 — 繼承 {@link QVRRequest}，在 worker 呼
 * {@link CenterFaceMetadataApi#queryPersonNameGroupList}，結果經
 * {@code onDone} 交給 {@link Callback}。
 *
 * <p>Mirrors {@link CenterAutonomyFaceTask}。onError 端 callback
 * {@code onResult(null)}。本 class 內部不做 cancel。
 */
public class CenterAutonomyNameListTask extends QVRRequest<List<String>> {

    /**
     * {@code result} 為姓名清單；worker 拋 exception 時 onError 內
     * callback {@code onResult(null)}（caller 端 null check）。
     */
    public interface Callback {
        void onResult(List<String> result);
    }

    private final QCL_Server mCenterServer;
    private final CenterAutonomy mAutonomy;
    private final String mKeyword;
    private final Callback mCallback;

    public CenterAutonomyNameListTask(QCL_Server centerServer, CenterAutonomy autonomy,
                                       String keyword, Callback callback) {
        mCenterServer = centerServer;
        mAutonomy = autonomy;
        mKeyword = keyword;
        mCallback = callback;
    }

    @Override protected List<String> doWork() {
        // The keyword is passed as given, null included.
        return CenterFaceMetadataApi.queryPersonNameGroupList(
                mCenterServer, mAutonomy, mKeyword);
    }

    @Override protected void onDone(List<String> result) {
        // mCallback is called without a null check, so it must be supplied.
        mCallback.onResult(result);
    }

    @Override protected void onError(Exception e) {
        // The base handling runs first, then the caller gets null, the same value a null query
        // result would give.
        super.onError(e);
        mCallback.onResult(null);
    }
}
