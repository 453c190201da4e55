/*
 * Exports one recording range from the station to an MP4 file on the device, on a worker thread.
 * run() opens a playback session, turns time control off, starts play and closes the session in a
 * finally block whenever an id came back, while copy() reads the GOP stream, splits each packet
 * into frames and writes them through an ExportSink. The output fields mRowUri, mLegacyFile, mPfd
 * and mFileName are shared state: createOutput sets them, collect and publishOutput hand them
 * over, and discardOutput and closeOutput clear them. A video format change can finish the current
 * file and open a new segment, so one export may save several files, kept in mSavedFiles. Progress
 * and the single result go to the Listener on the main thread, and cancel() may be called from any
 * thread.
 */
package com.zendavel.qvr.export;

import android.content.ContentValues;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.StatFs;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Log;

import com.zendavel.qdk.qtshttp.QtsHttpCancelController;
import com.zendavel.qvr.common.QVRStationAPI;
import com.zendavel.qvr.common.SensitiveUrlSanitizer;
import com.zendavel.qvr.decoder.GOPParser;
import com.zendavel.qvr.decoder.QVRMediaFrameHeader;
import com.zendavel.qvr.export.mux.Mp4DurationPatch;
import com.zendavel.qvr.export.mux.Mp4Sink;
import com.zendavel.qvr.qtshttp.qvrstation.QVRChannelEntry;
import com.zendavel.qvr.qvrplaybacktask.GetPlaybackSessionTask;
import com.zendavel.qvr.qvrplaybacktask.SendSessionCommandTask;
import com.zendavel.qvr.service.QVRServiceManager;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class GopExportTask {
    /**
     * Size of each frame's own header; Frame.of finds the payload this many bytes plus dwReserved
     * into the raw frame.
     */
    private static final int FRAME_HEADER_SIZE = 56;
    /**
     * Bytes read before every payload; the packet handed to GOPParser.parseGOP holds these header
     * bytes followed by dataLen payload bytes.
     */
    private static final int GOP_HEADER_SIZE = 76;
    /**
     * Newline-terminated lines that skipPrefixLines drops before the first binary GOP header.
     */
    private static final int PREFIX_LINES = 2;
    private static final String TAG = "GopExportTask";
    /**
     * The storage check in copy runs once, after 3 parsed GOPs or 5000 ms of fetched media,
     * whichever comes first.
     */
    private static final int REVISE_AFTER_GOPS       = 3;
    private static final long REVISE_AFTER_MEDIA_MS  = 5_000L;

    /**
     * Bound to the main looper, so every Listener callback runs on the main thread even though the
     * export itself runs on a worker thread.
     */
    private final Handler mMain = new Handler(Looper.getMainLooper());
    private final Context mContext;
    private final ExportRequest mRequest;
    private final QVRChannelEntry mChannel;
    private final ExportSinkFactory mSinkFactory;
    private final Listener mListener;
    /**
     * Passed to the session calls and set by cancel(); the session close in run() uses a fresh
     * controller instead, so it is still sent after a cancel.
     */
    private final QtsHttpCancelController mControl = new QtsHttpCancelController();

    /**
     * Volatile so cancel() on another thread sees the connection the worker stored and can
     * disconnect it, which makes a blocked read throw.
     */
    private volatile HttpURLConnection mConnection;
    private volatile boolean mCancelled = false;

    /**
     * Name of the current segment's output; publishOutput may replace it with a name built from
     * the timestamps that were actually written.
     */
    private String mFileName = "";
    /**
     * createOutput sets mRowUri on Android Q and later and mLegacyFile on older versions; collect
     * clears both after a successful publish and discardOutput after a removal.
     */
    private Uri mRowUri;
    private File mLegacyFile;
    /**
     * Owns the descriptor the sink writes to; writeMovieDuration patches the file through it and
     * closeOutput releases it.
     */
    private ParcelFileDescriptor mPfd;

    /**
     * Counted only for frames the tracker keeps; mKeyFrames also decides whether copy salvages a
     * stream that broke.
     */
    private int mVideoFrames = 0;
    private int mAudioFrames = 0;
    private int mKeyFrames = 0;

    private final ExportModePolicy mPolicy = new ExportModePolicy();

    /**
     * Replaced in configure each time a segment opens, so changes are compared with the format of
     * the current file only.
     */
    private FormatChangeDetector mDetector = new FormatChangeDetector();

    /**
     * Segments that were finished and published; discardSavedFiles deletes them on cancel or when
     * storage runs out.
     */
    private final List<ExportResult.SavedFile> mSavedFiles = new ArrayList<>();

    /**
     * Bytes of finished segments, added to the live sink's count for progress and the storage
     * estimate; collect adds them even when publishing failed.
     */
    private long mSavedBytes = 0L;

    private boolean mTranscodedAny = false;

    private boolean mAudioOmittedAny = false;

    /**
     * Copy's finally removes the current output unless this is true, so an unpublished or
     * unfinished segment is deleted rather than left in storage.
     */
    private boolean mCurrentPublished = false;

    /**
     * Paths of MediaStore rows published by publishOutput, scanned again in run() after the
     * session is closed.
     */
    private final List<String> mRescan = new ArrayList<>();

    /**
     * Keeps publishEarly to one call per segment; openSegment resets it.
     */
    private boolean mPublishedEarly = false;

    public GopExportTask(Context context,
                         ExportRequest request,
                         QVRChannelEntry channel,
                         ExportSinkFactory sinkFactory,
                         Listener listener) {
        // Stored as the application context, so the task holds no reference to a shorter-lived
        // context.
        mContext = context.getApplicationContext();
        mRequest = request;
        mChannel = channel;
        mSinkFactory = sinkFactory;
        mListener = listener;
    }

    public void start() {
        // The whole export runs on this new thread; start() returns at once.
        new Thread(this::run, "GopExportTask").start();
    }

    public void cancel() {
        // The flag stops the read loop and writeFrames, the controller cancels pending session
        // calls, and the disconnect makes a blocked read throw, which copy maps to a cancelled
        // result.
        mCancelled = true;
        mControl.setCancel();
        HttpURLConnection c = mConnection;
        if (c != null) {
            try { c.disconnect(); } catch (Exception ignore) {}
        }
    }

    private void run() {
        // Progress starts at connecting with the requested duration; copy posts the later stages.
        postProgress(ExportProgress.connecting(mRequest.durationMs()));

        QVRStationAPI api = resolveApi();
        String pbId = null;
        ExportResult result;
        try {
            // Returns the playback session id, or null or empty when the station opened none; both
            // cases give a fellBack result without reading any stream.
            pbId = GetPlaybackSessionTask.openSync(
                    mRequest.channelGuid, 0, 1, 0xFF,
                    mRequest.startMs, mRequest.endMs, 1, 1, api, mControl);

            if (mCancelled) {
                result = ExportResult.cancelled();
            } else if (pbId == null || pbId.isEmpty()) {
                result = ExportResult.fellBack("qplay cmd=open returned no session");
            } else {
                // The return codes of timecontrol (enable=0) and play are only logged; copy runs
                // whatever they are.
                int timeControlRc = SendSessionCommandTask.sendSync(
                        pbId, "timecontrol", String.format(Locale.US, "&enable=%d", 0), api, mControl);
                int playRc = SendSessionCommandTask.sendSync(pbId, "play", "", api, mControl);
                Log.d(TAG, "session opened, timecontrol=" + timeControlRc + " play=" + playRc);

                result = copy(pbId);
            }
        } catch (Exception e) {
            Log.e(TAG, "export could not start", e);
            // An exception while cancelling is reported as cancelled, not as a fallback.
            result = mCancelled ? ExportResult.cancelled()
                                : ExportResult.fellBack("qplay cmd=open failed: " + e);
        } finally {
            // Close is sent only when a session id came back, and with a new controller because
            // mControl may already be cancelled.
            if (pbId != null && !pbId.isEmpty()) {
                int rc = SendSessionCommandTask.sendSync(
                        pbId, "close", "", api, new QtsHttpCancelController());
                Log.d(TAG, "session closed, rc=" + rc);
            }
        }

        // Rescans run before the result is posted, so the result is the last thing the listener
        // receives.
        rescanSavedFiles();
        Log.d(TAG, "export finished: " + result.status
                + " video=" + mVideoFrames + " audio=" + mAudioFrames + " key=" + mKeyFrames
                + (result.detail != null ? " (" + result.detail + ")" : ""));
        postResult(result);
    }

    // Source connection and the output are closed here, not in run().
    private ExportResult copy(String pbId) {
        // Each loop pass reads one 76-byte GOP header, optionally its payload, writes the frames
        // it keeps and asks the tracker whether to go on. Every exit returns one ExportResult, and
        // the finally block always disconnects, removes any unpublished output and closes the
        // descriptor.
        long totalMs = mRequest.durationMs();
        ExportRangeTracker tracker = new ExportRangeTracker(mRequest.startMs, mRequest.endMs);
        ExportSpeedMeter speed = new ExportSpeedMeter(totalMs);

        ExportSink sink = null;
        InputStream in = null;
        HttpURLConnection conn = null;
        // Reused for every GOP header; the payload goes into a separate packet buffer.
        byte[] headerBuf = new byte[GOP_HEADER_SIZE];
        // Becomes true after the one-time storage check so it is not repeated.
        boolean reopened = false;
        // Set once the sink has been finished, so a later failure does not try to salvage it again.
        boolean finished = false;

        try {
            conn = ExportStreamUrl.open(mChannel, pbId, mContext);
            mConnection = conn;
            in = conn.getInputStream();
            skipPrefixLines(in, PREFIX_LINES);

            long bytesIn = 0L;
            int gopCount = 0;
            byte[] packet = null;
            ExportRangeTracker.Decision decision = null;
            String stopError = null;

            while (!mCancelled) {
                // A stream that ends inside a header throws EOFException, which falls into the
                // generic catch and may salvage what was written.
                readFully(in, headerBuf, 0, GOP_HEADER_SIZE);

                // Only these fields of the parsed header are used: gh[3] is the payload length,
                // gh[0] goes to the tracker and value 2 skips payload parsing, and gh[1] plus
                // gh[2] must be positive for the payload to be parsed.
                int[] gh = GOPParser.parseGOPHeader(headerBuf);
                if (gh == null) {
                    stopError = "GOP header rejected by the parser";
                    break;
                }
                int dataLen = gh[3];

                // The first 72 of the 76 header bytes all zero marks the end of the stream; this
                // is checked only after the parser accepted the header.
                if (isAllZero(headerBuf, 0, 72)) {
                    decision = ExportRangeTracker.Decision.STOP_EOS;
                    break;
                }

                // The length is checked before a buffer of that size is allocated.
                if (!GopReadGuard.check(dataLen)) {
                    stopError = "GOP buffer_size out of range: " + dataLen;
                    break;
                }

                // The payload is read whenever dataLen is positive, even when it is not parsed, so
                // the next read starts on the next header.
                boolean hasPayload = dataLen > 0;
                boolean parsePayload = hasPayload && gh[1] + gh[2] > 0 && gh[0] != 2;
                if (hasPayload) {
                    // The packet buffer is reused while it is large enough.
                    if (packet == null || packet.length < GOP_HEADER_SIZE + dataLen) {
                        packet = new byte[GOP_HEADER_SIZE + dataLen];
                    }
                    System.arraycopy(headerBuf, 0, packet, 0, GOP_HEADER_SIZE);
                    readFully(in, packet, GOP_HEADER_SIZE, dataLen);
                }

                long latestTs = -1L;
                if (parsePayload) {
                    byte[][] gopFrames = GOPParser.parseGOP(packet);
                    if (gopFrames == null || gopFrames.length == 0) {
                        stopError = "GOP payload rejected by the parser";
                        break;
                    }
                    // Only parsed packets count. Example: 1,250,000 bytes over 5000 ms of fetched
                    // media gives 1,250,000 × 8000 / 5000 = 2,000,000 bits per second.
                    bytesIn += GOP_HEADER_SIZE + dataLen;
                    long bitrate = measuredBitrate(bytesIn, tracker.fetchedMs());

                    // Null when the GOP holds no video keyframe; the bitrate is used only when a
                    // segment is opened.
                    GopFormat format = GopFormat.of(headerBuf, gopFrames, mRequest.startMs);
                    if (sink == null) {
                        if (format == null) {
                            // Raised before any sink exists, so the UnsupportedFormatException
                            // catch returns fellBack when no earlier file was saved.
                            throw new UnsupportedFormatException("the first GOP has no keyframe");
                        }
                        Log.d(TAG, "first GOP: " + format);
                        sink = openSegment(format, bitrate);
                    } else if (format != null
                            && mDetector.changed(format.fourcc, format.width, format.height, format.csd)) {
                        Log.d(TAG, "video format changed to " + format + ", starting a new file");
                        if (mPolicy.on(ExportModePolicy.Event.VIDEO_FORMAT_CHANGED)
                                == ExportModePolicy.Action.SPLIT_FILE) {
                            sink = splitSegment(sink, format, bitrate, totalMs);
                        }
                    }
                    // A changed format with SPLIT_FILE off simply keeps the current file.

                    latestTs = writeFrames(sink, gopFrames, tracker);

                    gopCount++;
                    // After the first written GOP of each segment the output becomes visible while
                    // it grows.
                    publishEarly();

                    long fetchedMs = tracker.fetchedMs();
                    // Finished segments plus the bytes the live sink has written so far.
                    long savedTotal = mSavedBytes + sink.bytesWritten();
                    speed.sample(fetchedMs, SystemClock.elapsedRealtime());
                    ExportProgress progress = mPolicy.isTranscoding()
                            ? ExportProgress.converting(fetchedMs, totalMs, savedTotal,
                                    speed.speedX(), speed.etaMs())
                            : ExportProgress.copying(fetchedMs, totalMs, savedTotal,
                                    speed.speedX(), speed.etaMs());
                    postProgress(progress);

                    // Example: after 3 GOPs holding 2000 ms of a 60,000 ms range, revise gets 2000
                    // ms fetched and 58,000 ms remaining with the bytes saved and free.
                    if (!reopened && (gopCount >= REVISE_AFTER_GOPS
                            || fetchedMs >= REVISE_AFTER_MEDIA_MS)) {
                        long free = freeBytes();
                        long remainingMs = Math.max(0L, totalMs - fetchedMs);
                        if (StorageEstimator.revise(savedTotal, fetchedMs, remainingMs, free)
                                == StorageEstimator.Verdict.NO_SPACE) {
                            long needed = StorageEstimator.remainingBytes(savedTotal, fetchedMs, remainingMs);
                            Log.w(TAG, "stopping, revised size " + needed + " does not fit in " + free);
                            // Published segments are deleted here; the current unpublished one is
                            // removed by the finally block.
                            discardSavedFiles();
                            return ExportResult.noSpace(needed, free);
                        }
                        reopened = true;
                    }
                }

                // latestTs stays -1 when this header carried no parsed payload.
                decision = tracker.decide(gh[0], latestTs);
                if (decision != ExportRangeTracker.Decision.CONTINUE) {
                    break;
                }
            }

            // Cancel wins over every other outcome and deletes files that were already published.
            if (mCancelled) {
                return cancelledResult();
            }
            if (stopError != null) {
                return ExportResult.error(stopError);
            }
            // No sink means no GOP payload was ever parsed, so nothing was written.
            if (sink == null) {
                return ExportResult.fellBack("the stream carried no usable GOP");
            }
            Log.d(TAG, "copy stopped: " + decision + " after " + gopCount + " GOPs, "
                    + tracker.fetchedMs() + " ms of " + totalMs);
            postProgress(ExportProgress.finalizing(totalMs, mSavedBytes + sink.bytesWritten()));
            // Setting finished right after finish keeps the generic catch from finishing the sink
            // again when a later step throws.
            ExportSink.Stats stats = sink.finish();
            finished = true;
            writeMovieDuration(stats);
            collect(stats);
            // A stop at STOP_END counts as complete; any other stop counts as complete only when
            // the tracker does not report the range as incomplete.
            boolean complete = decision == ExportRangeTracker.Decision.STOP_END
                    || !tracker.isIncomplete();
            return savedResult(complete);
        } catch (TranscodeUnavailableException e) {
            // Raised by openSegment; with FINISH_INCOMPLETE, segments saved before the failing one
            // are returned as an incomplete export.
            ExportModePolicy.Action action = mPolicy.on(ExportModePolicy.Event.TRANSCODE_FAILED);
            Log.w(TAG, "cannot re-encode on this device (" + e.getMessage() + "), " + action);
            if (sink != null) {
                sink.abort();
            }
            if (action == ExportModePolicy.Action.FINISH_INCOMPLETE && !mSavedFiles.isEmpty()) {
                return savedResult(false);
            }
            return ExportResult.fellBack("cannot re-encode on this device: " + e.getMessage());
        } catch (UnsupportedFormatException e) {
            Log.d(TAG, "falling back to the server file: " + e.getMessage());
            // Segments saved before the rejected format are kept and returned as incomplete.
            if (!mSavedFiles.isEmpty()) {
                return savedResult(false);
            }
            return ExportResult.fellBack(e.getMessage());
        } catch (Exception e) {
            if (mCancelled) {
                return cancelledResult();
            }
            // Salvage needs an open sink, at least one written keyframe and a sink not yet
            // finished; otherwise only earlier segments can be returned.
            if (sink == null || mKeyFrames <= 0 || finished) {
                if (!mSavedFiles.isEmpty()) {
                    return savedResult(false);
                }
                Log.w(TAG, "nothing written, falling back to the server file", e);
                return ExportResult.fellBack("stream failed before any frame: " + e);
            }
            Log.w(TAG, "stream broke after " + mVideoFrames + " frames, salvaging", e);
            try {
                // Example: a drop after 400 video frames with keyframes written finishes the sink,
                // patches the duration and returns the file as incomplete.
                postProgress(ExportProgress.finalizing(totalMs, mSavedBytes + sink.bytesWritten()));
                ExportSink.Stats stats = sink.finish();
                writeMovieDuration(stats);
                collect(stats);
                return savedResult(false);
            } catch (Exception finishError) {
                Log.e(TAG, "salvage failed", finishError);
                if (!mSavedFiles.isEmpty()) {
                    return savedResult(false);
                }
                return ExportResult.error(String.valueOf(finishError));
            }
        } finally {
            // Cleared first so a late cancel() does not disconnect a connection that is already
            // closed.
            mConnection = null;
            if (conn != null) {
                try { conn.disconnect(); } catch (Exception ignore) {}
            }
            // After a successful collect the output references are cleared, so only a segment that
            // was never published is removed here.
            if (!mCurrentPublished) {
                if (sink != null) {
                    sink.abort();
                }
                discardOutput();
            }
            closeOutput();
        }
    }

    private ExportSink openSegment(GopFormat format, long videoBitrate)
            throws IOException, UnsupportedFormatException {
        // Both flags belong to the new segment: it is unpublished and not yet shown early.
        mCurrentPublished = false;
        mPublishedEarly = false;
        ExportSink out;
        if (mPolicy.isTranscoding()) {
            // Named from the first frame's time to the requested end; publishOutput may rename it
            // from the written timestamps.
            mFileName = buildFileName(clock(), format.baseTsMs, mRequest.endMs, mRequest.channelGuid);
            out = mSinkFactory.createTranscode(createOutput(mFileName),
                    format.width, format.height, videoBitrate);
            configure(out, format);
        } else {
            mFileName = buildFileName(clock(), format.baseTsMs, mRequest.endMs, mRequest.channelGuid);
            out = mSinkFactory.create(createOutput(mFileName));
            try {
                // When copying is rejected, the output is deleted and its descriptor closed, then
                // the policy decides whether to retry with re-encoding into a new file.
                configure(out, format);
            } catch (UnsupportedFormatException e) {
                Log.d(TAG, "cannot copy " + format.fourcc + " (" + e.getMessage() + "), re-encoding instead");
                out.abort();
                discardOutput();
                closeOutput();
                if (mPolicy.on(ExportModePolicy.Event.FIRST_GOP_UNSUPPORTED)
                        != ExportModePolicy.Action.TRANSCODE_NOW) {
                    // Thrown after the rejected output was removed and before a new one was
                    // created, so nothing is left behind.
                    throw new TranscodeUnavailableException("cannot repackage or re-encode " + format.fourcc);
                }
                mFileName = buildFileName(clock(), format.baseTsMs, mRequest.endMs, mRequest.channelGuid);
                out = mSinkFactory.createTranscode(createOutput(mFileName),
                        format.width, format.height, videoBitrate);
                configure(out, format);
            }
        }
        return out;
    }

    private ExportSink splitSegment(ExportSink current, GopFormat format, long videoBitrate, long totalMs)
            throws IOException, UnsupportedFormatException {
        // The old file is finished, given its duration, published and closed before the policy
        // learns whether the new format can be copied, so openSegment picks copy or re-encode from
        // it.
        postProgress(ExportProgress.finalizing(totalMs, mSavedBytes + current.bytesWritten()));
        ExportSink.Stats stats = current.finish();
        writeMovieDuration(stats);
        collect(stats);
        closeOutput();
        mPolicy.beginSegment(Mp4Sink.isPassthroughVideo(format.fourcc));
        return openSegment(format, videoBitrate);
    }

    // Throws when the sink cannot take the format.
    private void configure(ExportSink sink, GopFormat format) throws UnsupportedFormatException {
        // Range, video format with the keyframe bytes, then audio unless the GOP is video only;
        // any failure aborts the sink before rethrowing.
        try {
            sink.setRange(format.baseTsMs, mRequest.endMs);
            sink.setVideoFormat(format.fourcc, format.width, format.height,
                    format.keyframe.bytes, format.keyframe.off, format.keyframe.len);
            if (!format.videoOnly) {
                sink.setAudioFormat(format.audioFourcc, format.sampleRate, format.bitsPerSample, format.channels);
            }
        } catch (UnsupportedFormatException | RuntimeException e) {
            sink.abort();
            throw e;
        }
        // Reached only on success, so the change detector's baseline is the format the sink
        // accepted.
        mDetector = new FormatChangeDetector();
        mDetector.first(format.fourcc, format.width, format.height, format.csd);
    }

    private void collect(ExportSink.Stats stats) {
        // On success the output references are cleared so the finally block in copy does not
        // delete the published file.
        mCurrentPublished = publishOutput(stats);
        if (mCurrentPublished) {
            mSavedFiles.add(new ExportResult.SavedFile(
                    uriString(), filePath(), stats.firstTsMs, stats.lastTsMs,
                    stats.bytes, stats.videoCodec, stats.audioCodec,
                    stats.audioSampleRate, stats.audioChannels));
            mRowUri = null;
            mLegacyFile = null;
        } else {
            Log.w(TAG, "the finished file could not be published, removing it");
            discardOutput();
        }
        // Counted whether or not the file was published.
        mSavedBytes += stats.bytes;
        if (stats.transcoded) {
            mTranscodedAny = true;
        }
        if (stats.audioOmitted) {
            mAudioOmittedAny = true;
        }
    }

    private ExportResult cancelledResult() {
        discardSavedFiles();
        return ExportResult.cancelled();
    }

    private void discardSavedFiles() {
        // Content URIs are deleted through the resolver, other entries by file path; each failure
        // is logged and the loop goes on.
        for (ExportResult.SavedFile file : mSavedFiles) {
            try {
                if (file.uri != null && file.uri.startsWith("content://")) {
                    mContext.getContentResolver().delete(Uri.parse(file.uri), null, null);
                } else if (file.filePath != null) {
                    File legacy = new File(file.filePath);
                    if (legacy.exists() && !legacy.delete()) {
                        Log.w(TAG, "could not delete a published part of the export");
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "could not remove a published part of the export", e);
            }
        }
        mSavedFiles.clear();
        mSavedBytes = 0L;
    }

    private ExportResult savedResult(boolean complete) {
        // An empty list gives a fallback even when complete is true.
        if (mSavedFiles.isEmpty()) {
            return ExportResult.fellBack("the export produced no file");
        }
        return ExportResult.saved(complete, mSavedFiles, mTranscodedAny, mAudioOmittedAny);
    }

    private static long measuredBitrate(long bytes, long mediaMs) {
        // Zero or negative media time returns 0 instead of dividing by zero.
        if (mediaMs <= 0) {
            return 0L;
        }
        return bytes * 8000L / mediaMs;
    }

    private SimpleDateFormat clock() {
        // Date format with the service's time zone, shared by every file name.
        return QVRServiceManager.getInstance().getSimpleDateFormatWithTimeZone("yyyy-MM-dd_HHmmss");
    }

    private long writeFrames(ExportSink out, byte[][] gopFrames, ExportRangeTracker tracker) throws IOException {
        long latestTs = -1L;
        // Stops between frames on cancel; frames Frame.of cannot parse are skipped.
        for (int i = 0; i < gopFrames.length && !mCancelled; i++) {
            byte[] raw = gopFrames[i];
            Frame frame = Frame.of(raw);
            if (frame == null) continue;

            if (frame.video) {
                // Updated for every video frame, including ones the tracker drops, so the tracker
                // sees how far the stream reached.
                latestTs = frame.tsMs;
                if (tracker.keep(frame.tsMs)) {
                    out.writeVideo(raw, frame.off, frame.len, frame.tsMs, frame.key);
                    mVideoFrames++;
                    if (frame.key) mKeyFrames++;
                }
            } else {
                if (tracker.keep(frame.tsMs)) {
                    out.writeAudio(raw, frame.off, frame.len, frame.tsMs);
                    mAudioFrames++;
                }
            }
        }
        return latestTs;
    }

    // Only letters, digits and '-' of the channel GUID go into the file name.
    public static String buildFileName(SimpleDateFormat clock, long startTs, long endTs, String channelGuid) {
        // Example: a GUID of "ab:12-CD" becomes "ab12-CD"; null, or a GUID with nothing left,
        // becomes "camera". The result is start_end_guid.mp4 with both times in the clock's
        // format.
        String guid = "";
        if (channelGuid != null) {
            guid = channelGuid.replaceAll("[^0-9A-Za-z-]", "");
        }
        if (guid.isEmpty()) {
            guid = "camera";
        }
        return String.format(Locale.US, "%s_%s_%s.mp4",
                clock.format(startTs), clock.format(endTs), guid);
    }

    private int createOutput(String name) throws IOException {
        // On Android Q and later the file is a pending MediaStore row in DCIM, hidden until
        // publishEarly or publishOutput clears IS_PENDING; outputFolder is not used there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM);
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);

            mRowUri = mContext.getContentResolver().insert(
                    MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY),
                    values);
            if (mRowUri == null) {
                throw new IOException("MediaStore refused the export row");
            }
            mPfd = mContext.getContentResolver().openFileDescriptor(mRowUri, "rw");
            if (mPfd == null) {
                throw new IOException("MediaStore gave no descriptor for the export");
            }
            // Returns the raw descriptor number; mPfd keeps ownership until closeOutput.
            return mPfd.getFd();
        }

        // Before Android Q the file goes into outputFolder, created if missing, and an existing
        // file of that name is truncated.
        File dir = new File(mRequest.outputFolder);
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir.getAbsolutePath());
        }
        mLegacyFile = new File(dir, name);
        mPfd = ParcelFileDescriptor.open(mLegacyFile,
                ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE
                        | ParcelFileDescriptor.MODE_TRUNCATE);
        return mPfd.getFd();
    }

    private void rescanSavedFiles() {
        // Null paths are skipped and a failing scan is only logged; the list is emptied
        // afterwards.
        for (String path : mRescan) {
            if (path == null) continue;
            try {
                MediaScannerConnection.scanFile(mContext, new String[]{ path }, null,
                        (scannedPath, uri) -> Log.d(TAG, "re-read " + scannedPath + " -> "
                                + SensitiveUrlSanitizer.sanitize(String.valueOf(uri))));
            } catch (Exception e) {
                Log.w(TAG, "could not re-read the saved file: " + e.getMessage());
            }
        }
        mRescan.clear();
    }

    private static String dcimPath(String name) {
        // Matches the DCIM relative path that createOutput gives each MediaStore row.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), name)
                .getAbsolutePath();
    }

    // Writes the movie duration into the header of the finished file in place.
    private void writeMovieDuration(ExportSink.Stats stats) {
        // Skipped when there is no descriptor or the written span is not positive.
        if (mPfd == null || stats == null || stats.lastTsMs <= stats.firstTsMs) return;
        try {
            FileDescriptor fd = mPfd.getFileDescriptor();

            byte[] buf = new byte[64 * 1024];
            int read;
            try (FileInputStream in = new FileInputStream(fd)) {
                // Positional read of at most the first 64 KiB from offset 0; the movie header is
                // looked for only in that window.
                read = in.getChannel().read(ByteBuffer.wrap(buf), 0);
            }
            if (read <= 0) return;

            Mp4DurationPatch.Patch patch = Mp4DurationPatch.find(
                    buf, read, stats.lastTsMs - stats.firstTsMs);
            if (patch == null) {
                Log.w(TAG, "no movie header to write the duration into");
                return;
            }
            try (FileOutputStream out = new FileOutputStream(fd)) {
                // Only the bytes of the patch are written, at the offset found; any failure is
                // logged and the file is kept without it.
                out.getChannel().write(ByteBuffer.wrap(patch.value), patch.offset);
            }
            Log.d(TAG, "movie duration written: " + (stats.lastTsMs - stats.firstTsMs)
                    + " ms at offset " + patch.offset);
        } catch (Exception e) {
            Log.w(TAG, "could not write the movie duration: " + e.getMessage());
        }
    }

    private void publishEarly() {
        // On a MediaStore row, IS_PENDING is cleared and the requested duration stored; for a
        // legacy file a media scan is started. Failures are only logged.
        if (mPublishedEarly) return;
        mPublishedEarly = true;
        if (mRowUri != null) {
            try {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                values.put(MediaStore.Video.Media.DURATION, mRequest.durationMs());
                mContext.getContentResolver().update(mRowUri, values, null, null);
                Log.d(TAG, "first fragment on disk, the file is visible while it grows");
            } catch (Exception e) {
                Log.w(TAG, "could not publish the export row early: " + e.getMessage());
            }
        } else if (mLegacyFile != null) {
            MediaScannerConnection.scanFile(mContext, new String[]{ mLegacyFile.getAbsolutePath() }, null, null);
            Log.d(TAG, "first fragment on disk, scanned so the file is visible while it grows");
        }
    }

    private boolean publishOutput(ExportSink.Stats stats) {
        String finalName = mFileName;
        // Example: first 1000 ms and last 61,000 ms rename the file to cover those times; a first
        // timestamp of 0 or a span of 0 keeps the old name.
        if (stats != null && stats.firstTsMs > 0 && stats.lastTsMs > stats.firstTsMs) {
            finalName = buildFileName(clock(),
                    stats.firstTsMs, stats.lastTsMs, mRequest.channelGuid);
        }

        if (mRowUri != null) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.IS_PENDING, 0);
            if (stats != null && stats.lastTsMs > stats.firstTsMs) {
                values.put(MediaStore.Video.Media.DURATION, stats.lastTsMs - stats.firstTsMs);
            }
            // kept is true when the name does not change, so DISPLAY_NAME is left out of the
            // update.
            boolean kept = finalName.equals(mFileName);
            if (!kept) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, finalName);
            }
            try {
                mContext.getContentResolver().update(mRowUri, values, null, null);
                if (!kept) {
                    mFileName = finalName;
                }
                // The rescan path is built from the name that is now in effect.
                mRescan.add(dcimPath(mFileName));
                return true;
            } catch (Exception e) {
                Log.w(TAG, "keeping the requested-range file name: " + e.getMessage());
                // A failed update that did not rename has nothing simpler to retry; with a rename,
                // the row is published again under its old name.
                if (kept) return false;
                values = new ContentValues();
                values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                try {
                    mContext.getContentResolver().update(mRowUri, values, null, null);
                    // This retry does not add the file to the rescan list.
                    return true;
                } catch (Exception e2) {
                    Log.w(TAG, "could not publish the export row: " + e2.getMessage());
                    return false;
                }
            }
        }
        if (mLegacyFile != null) {
            // A failed rename keeps the old name and the file is still published.
            if (!finalName.equals(mFileName)) {
                File renamed = new File(mLegacyFile.getParentFile(), finalName);
                if (mLegacyFile.renameTo(renamed)) {
                    mLegacyFile = renamed;
                    mFileName = finalName;
                }
            }
            MediaScannerConnection.scanFile(mContext, new String[]{ mLegacyFile.getAbsolutePath() }, null, null);
            return true;
        }
        // No output exists for the segment, so it counts as unpublished.
        return false;
    }

    private void discardOutput() {
        try {
            // A MediaStore row is preferred; only one reference is cleared per call and failures
            // are logged.
            if (mRowUri != null) {
                mContext.getContentResolver().delete(mRowUri, null, null);
                mRowUri = null;
            } else if (mLegacyFile != null && mLegacyFile.exists()) {
                if (!mLegacyFile.delete()) {
                    Log.w(TAG, "could not delete the partial export file");
                }
                mLegacyFile = null;
            }
        } catch (Exception e) {
            Log.w(TAG, "could not remove the partial export", e);
        }
    }

    private void closeOutput() {
        // Close errors are ignored; the field is cleared either way.
        try { if (mPfd != null) mPfd.close(); } catch (Exception ignore) {}
        mPfd = null;
    }

    private String uriString() {
        // The row URI, else a file URI, else null when no output exists.
        if (mRowUri != null) return mRowUri.toString();
        if (mLegacyFile != null) return Uri.fromFile(mLegacyFile).toString();
        return null;
    }

    private String filePath() {
        return mLegacyFile != null ? mLegacyFile.getAbsolutePath() : null;
    }

    private long freeBytes() {
        try {
            // Checks outputFolder when set, otherwise the public DCIM folder.
            String path = mRequest.outputFolder != null && !mRequest.outputFolder.isEmpty()
                    ? mRequest.outputFolder
                    : Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath();
            StatFs stat = new StatFs(path);
            return stat.getAvailableBytes();
        } catch (Exception e) {
            // Unknown free space never forces a stop.
            Log.w(TAG, "free space unknown", e);
            return Long.MAX_VALUE;
        }
    }

    private QVRStationAPI resolveApi() {
        // Uses the API for the channel's parent server when it has a UID, otherwise the default
        // API.
        QVRServiceManager mgr = QVRServiceManager.getInstance();
        String serverUid = mChannel != null ? mChannel.getParentServerUID() : null;
        if (serverUid == null || serverUid.isEmpty()) {
            return mgr.getQVRStationAPI();
        }
        return mgr.getQVRStationAPI(serverUid);
    }

    private void postProgress(ExportProgress progress) {
        // The progress object is posted as is; the listener receives it later on the main thread.
        mMain.post(() -> mListener.onProgress(progress));
    }

    private void postResult(ExportResult result) {
        mMain.post(() -> mListener.onResult(result));
    }

    private void skipPrefixLines(InputStream in, int n) throws IOException {
        // Reads one byte at a time so nothing past the last newline is taken; EOF or cancel ends
        // the skip quietly and the next header read reports it.
        int lines = 0;
        byte[] one = new byte[1];
        while (!mCancelled && lines < n) {
            if (in.read(one) == -1) break;
            if (one[0] == '\n') lines++;
        }
    }

    private static void readFully(InputStream in, byte[] buf, int off, int len) throws IOException {
        // Loops because read may return fewer bytes: asking for 76 and getting 50 then 26 fills
        // the header; -1 before that throws.
        int got = 0;
        while (got < len) {
            int r = in.read(buf, off + got, len - got);
            if (r < 0) throw new EOFException("GOP stream ended mid-packet");
            got += r;
        }
    }

    private static boolean isAllZero(byte[] buf, int off, int len) {
        // Also bounded by the buffer length, so a range past its end checks only the bytes that
        // exist.
        for (int i = off; i < off + len && i < buf.length; i++) {
            if (buf[i] != 0) return false;
        }
        return true;
    }

    private static int peekInt(byte[] b, int off) {
        // Header ints are little-endian.
        return QVRMediaFrameHeader.peekInt(b, off, ByteOrder.LITTLE_ENDIAN);
    }

    private static String fourcc(byte[] b, int off) {
        // Four bytes with NULs turned into spaces and trimmed; "ab" followed by two NULs gives
        // "ab".
        return new String(b, off, 4, StandardCharsets.UTF_8).replace('\0', ' ').trim();
    }

    /**
     * One parsed frame: its payload offset and length inside the raw array, its timestamp, and
     * whether it is video and a keyframe; bytes refers to the raw frame array itself.
     */
    private static final class Frame {
        final byte[] bytes;
        final int off;
        final int len;
        final long tsMs;
        final boolean video;
        final boolean key;

        private Frame(byte[] bytes, int off, int len, long tsMs, boolean video, boolean key) {
            this.bytes = bytes; this.off = off; this.len = len;
            this.tsMs = tsMs; this.video = video; this.key = key;
        }

        static Frame of(byte[] raw) {
            QVRMediaFrameHeader h = new QVRMediaFrameHeader();
            if (!h.parseRawHeader(new DataInputStream(new ByteArrayInputStream(raw)))) {
                return null;
            }
            // Example: dwReserved 8 and dwFrameSize 1008 give payload offset 64 and length 1000,
            // which must end within raw.
            int off = FRAME_HEADER_SIZE + h.dwReserved;
            int len = h.dwFrameSize - h.dwReserved;
            if (h.dwReserved < 0 || len <= 0 || off < 0 || off + len > raw.length) {
                return null;
            }
            return new Frame(raw, off, len, h.llTime, h.isVideoFrame(), h.isKeyFrame());
        }
    }

    /**
     * Video and audio format read from one GOP header, plus the first video keyframe that supplies
     * the codec setup bytes and the segment's base timestamp.
     */
    private static final class GopFormat {
        final String fourcc;
        final int width;
        final int height;
        final byte[] csd;
        final boolean videoOnly;
        final String audioFourcc;
        final int sampleRate;
        final int bitsPerSample;
        final int channels;
        final long baseTsMs;
        final Frame keyframe;

        private GopFormat(String fourcc, int width, int height, byte[] csd,
                          boolean videoOnly, String audioFourcc, int sampleRate, int bitsPerSample, int channels,
                          long baseTsMs, Frame keyframe) {
            this.fourcc = fourcc; this.width = width; this.height = height; this.csd = csd;
            this.videoOnly = videoOnly; this.audioFourcc = audioFourcc;
            this.sampleRate = sampleRate; this.bitsPerSample = bitsPerSample; this.channels = channels;
            this.baseTsMs = baseTsMs; this.keyframe = keyframe;
        }

        static GopFormat of(byte[] header, byte[][] frames, long fallbackBaseTsMs) {
            // No audio track when the header int at offset 0 is set or the one at offset 8 is zero.
            boolean videoOnly = peekInt(header, 0) != 0 || peekInt(header, 8) == 0;

            // baseTsMs is the earliest timestamp of any parsed frame, audio included; the fallback
            // applies only when none changed minTs.
            long minTs = Long.MAX_VALUE;
            Frame keyframe = null;
            for (byte[] raw : frames) {
                Frame f = Frame.of(raw);
                if (f == null) continue;
                if (f.tsMs < minTs) minTs = f.tsMs;
                if (keyframe == null && f.video && f.key) keyframe = f;
            }
            // A GOP without a video keyframe cannot describe a format, and copy treats null as no
            // change.
            if (keyframe == null) return null;

            long baseTsMs = minTs == Long.MAX_VALUE ? fallbackBaseTsMs : minTs;
            String videoFourcc = fourcc(header, 12);
            // Setup bytes taken from the keyframe payload; FormatChangeDetector compares them
            // along with fourcc and size.
            byte[] csd = Mp4Sink.parameterSetBytes(videoFourcc, keyframe.bytes, keyframe.off, keyframe.len);
            return new GopFormat(videoFourcc,
                    peekInt(header, 16),
                    peekInt(header, 20),
                    csd,
                    videoOnly,
                    fourcc(header, 48),
                    peekInt(header, 52),
                    peekInt(header, 56),
                    peekInt(header, 60),
                    baseTsMs, keyframe);
        }

        @Override
        public String toString() {
            return fourcc + " " + width + "x" + height
                    + (videoOnly ? ", no audio"
                                 : ", audio " + audioFourcc + " " + sampleRate + " Hz "
                                              + channels + "ch " + bitsPerSample + " bit");
        }
    }

    /**
     * Both callbacks arrive on the main thread; onResult is posted once, after every progress
     * update of the run.
     */
    public interface Listener {
        void onProgress(ExportProgress progress);
        void onResult(ExportResult result);
    }
}
