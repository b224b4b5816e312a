/*
 * Analyzes camera frames for barcodes and reports an accepted value to the JavaScript bridge, with
 * one class filling several callback roles chosen by the target it holds. analyze turns an
 * ImageProxy into an InputFrame, logs frame-construction details at a throttled rate, submits the
 * frame to the controller's detector, and queues success, failure and completion listeners on the
 * controller's executor. onSuccess picks the first non-empty raw value, stops scanning and unbinds
 * the camera. The controller's busy flag is the shared state: analyze sets it and onSuccess clears
 * it, so frames that arrive in between are dropped.
 */
package app.scan;

import support.LazyCache;
import support.OptionsBuilder;

import common.BarcodeData;
import common.BarcodeRecord;
import common.DataHolder;
import common.TaggedValue;

import telemetry.EventType;
import telemetry.ImageInfo;
import telemetry.ImageInfoBuilder;
import telemetry.ImageSource;
import telemetry.InputFormat;
import telemetry.Logger;
import telemetry.LoggerOptions;
import telemetry.LoggerRegistry;

import tasks.CompleteListener;
import tasks.ListenerEntry;
import tasks.ResultTask;
import tasks.SuccessListener;

import executors.BackgroundExecutor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.media.Image;
import android.os.SystemClock;

import androidx.camera.camera2.internal.compat.workaround.WaitForRepeatingRequestStart;
import androidx.camera.core.CameraX;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.impl.CameraRepository;
import androidx.camera.core.impl.LiveDataObservable;
import androidx.camera.core.impl.utils.futures.AsyncFunction;
import androidx.camera.core.impl.utils.futures.Futures;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.video.internal.audio.AudioSource;

import com.ralralor.authenticator.bridge.JsBridge;

import concurrent.PendingResult;

import detect.DetectTask;

import errors.DetectorException;

import image.InputFrame;

import levels.Level;

import logging.LogRecord;
import logging.LogTask;

import results.ScanResult;

import scanner.FrameHandle;
import scanner.ScanFailureListener;
import scanner.ScanResultHandler;

import scan.QrScanController;

import camera.CameraStateTask;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import callbacks.FutureCompleter;
import callbacks.FutureResolver;

import runtime.ArgChecks;
import runtime.FrameToken;

import util.Checks;

import vision.ScanDetector;

/**
 * One class serves several callback roles. The type of target must match the role used: analyze
 * needs a QrScanController, onSuccess a ScanResultHandler, onComplete a FrameHandle, apply a
 * CameraX, and attachCompleter a type chosen by kind.
 */
public final class BarcodeScanner implements FutureResolver, AsyncFunction, ImageAnalysis.Analyzer, SuccessListener, CompleteListener {
    /**
     * Read only by attachCompleter to pick the target type; the other roles ignore it.
     */
    public final int kind;
    public final Object target;

    public BarcodeScanner(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override // androidx.camera.core.ImageAnalysis.Analyzer
    public void analyze(ImageProxy imageProxy) {
        // Holds the scanning and busy flags, the detector, the executor and the last reported
        // value, all shared with onSuccess.
        QrScanController controller = (QrScanController) this.target;
        ArgChecks.checkNotNull(imageProxy, "imageProxy");
        Image image = imageProxy.getImage();
        // Skip frames while scanning is off or a previous frame is still being processed.
        if (!controller.scanning || image == null || controller.busy) {
            // Closing the proxy on the skip path hands the frame back to CameraX; on the main path
            // a FrameHandle keeps the proxy instead.
            imageProxy.close();
            return;
        }
        // Set before any work so frames arriving while this one is in flight are skipped;
        // onSuccess clears it.
        controller.busy = true;
        int rotationDegrees = imageProxy.getImageInfo().getRotationDegrees();
        long elapsedRealtime = SystemClock.elapsedRealtime();
        boolean validRotation = false;
        // Only 0, 90, 180 and 270 set the flag; a value such as 45 leaves it false and is rejected
        // by the check below.
        if (rotationDegrees == 0 || rotationDegrees == 90) {
            validRotation = true;
        } else if (rotationDegrees == 180) {
            validRotation = true;
        } else if (rotationDegrees == 270) {
            validRotation = true;
        }
        Checks.checkArgument("Invalid rotation. Only 0, 90, 180, 270 are supported currently.", validRotation);
        // Any other format fails here, before the planes are read.
        Checks.checkArgument("Only JPEG and YUV_420_888 are supported now", image.getFormat() == ImageFormat.JPEG || image.getFormat() == ImageFormat.YUV_420_888);
        Image.Plane[] planes = image.getPlanes();
        InputFrame frame;
        int byteSize;
        if (image.getFormat() == ImageFormat.JPEG) {
            // For JPEG the logged size is the compressed byte count of the single plane.
            byteSize = image.getPlanes()[0].getBuffer().limit();
            Checks.checkArgument("Only JPEG and YUV_420_888 are supported now", image.getFormat() == ImageFormat.JPEG);
            Image.Plane[] jpegPlanes = image.getPlanes();
            if (jpegPlanes == null || jpegPlanes.length != 1) {
                throw new IllegalArgumentException("Unexpected image format, JPEG should have exactly 1 image plane");
            }
            ByteBuffer buffer = jpegPlanes[0].getBuffer();
            // Rewinding makes the copy start at byte 0, whatever position earlier readers left.
            buffer.rewind();
            byte[] bytes = new byte[buffer.remaining()];
            buffer.get(bytes);
            Bitmap decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            int jpegWidth = image.getWidth();
            int jpegHeight = image.getHeight();
            Bitmap bitmap;
            // Zero rotation copies the decoded bitmap cropped to the image size; otherwise the
            // matrix rotates it with filtering on, so a 640x480 frame at 90 degrees becomes
            // 480x640.
            if (rotationDegrees == 0) {
                bitmap = Bitmap.createBitmap(decoded, 0, 0, jpegWidth, jpegHeight);
            } else {
                Matrix matrix = new Matrix();
                matrix.postRotate(rotationDegrees);
                bitmap = Bitmap.createBitmap(decoded, 0, 0, jpegWidth, jpegHeight, matrix, true);
            }
            frame = new InputFrame(bitmap);
        } else {
            // YUV frames are not rotated here: the buffers are rewound and the rotation travels
            // with the InputFrame.
            for (Image.Plane plane : planes) {
                if (plane.getBuffer() != null) {
                    plane.getBuffer().rewind();
                }
            }
            frame = new InputFrame(image, image.getWidth(), image.getHeight(), rotationDegrees);
            // Estimates a 4:2:0 frame as the Y plane plus half again for chroma; a 307200-byte Y
            // plane gives 460800.
            byteSize = (image.getPlanes()[0].getBuffer().limit() * 3) / 2;
        }
        int format = image.getFormat();
        int height = image.getHeight();
        int width = image.getWidth();
        Logger logger;
        // The logger is looked up under the registry lock from a shared cache keyed by these
        // options, and the cache is created on first use.
        synchronized (LoggerRegistry.class) {
            OptionsBuilder builder = new OptionsBuilder();
            builder.name = "vision-common";
            builder.listed = Boolean.FALSE;
            builder.enabled = Boolean.TRUE;
            builder.level = Level.VERY_LOW;
            builder.count = 0;
            builder.listed = LoggerRegistry.enabledNames.contains("vision-common");
            LoggerOptions options = builder.build();
            synchronized (LoggerRegistry.class) {
                if (LoggerRegistry.cache == null) {
                    LoggerRegistry.cache = new LazyCache(2);
                }
                logger = (Logger) LoggerRegistry.cache.get(options);
            }
        }
        // Spans both frame building and the logger lookup.
        long constructionTime = SystemClock.elapsedRealtime() - elapsedRealtime;
        EventType eventType = EventType.INPUT_IMAGE_CONSTRUCTION;
        long now = SystemClock.elapsedRealtime();
        HashMap lastLogTimes = logger.lastLogTimes;
        // Log image construction at most once every 30 seconds.
        if (lastLogTimes.get(eventType) == null || now - (Long) lastLogTimes.get(eventType) > TimeUnit.SECONDS.toMillis(30L)) {
            lastLogTimes.put(eventType, now);
            ImageInfoBuilder info = new ImageInfoBuilder();
            // -1 maps to BITMAP. JPEG input is not listed and logs as UNKNOWN_FORMAT.
            info.format = format != -1
                    ? format != ImageFormat.YUV_420_888
                    ? format != ImageFormat.YV12
                    ? format != ImageFormat.NV16 ? format != ImageFormat.NV21 ? InputFormat.UNKNOWN_FORMAT : InputFormat.NV21 : InputFormat.NV16 : InputFormat.YV12
                    : InputFormat.YUV_420_888 : InputFormat.BITMAP;
            info.source = ImageSource.ANDROID_MEDIA_IMAGE;
            // The masks clear the sign bit so logged fields are never negative; -1 would become
            // 2147483647.
            info.byteSize = byteSize & 0x7fffffff;
            info.height = height & 0x7fffffff;
            info.width = width & 0x7fffffff;
            info.durationMs = 0x7fffffffffffffffL & constructionTime;
            info.rotation = 0x7fffffff & rotationDegrees;
            ImageInfo imageInfo = new ImageInfo(info);
            DataHolder holder = new DataHolder(4, false);
            holder.data = imageInfo;
            LogRecord record = new LogRecord(holder);
            // The record is sent on a background executor so analysis does not wait for logging.
            BackgroundExecutor.INSTANCE.execute(new LogTask(logger, record, 2));
        }
        // The frame handle keeps the ImageProxy open until a listener releases it.
        FrameToken token = new FrameToken();
        FrameHandle frameHandle = new FrameHandle(token, imageProxy);
        ScanDetector detector = controller.detector;
        ResultTask task;
        // Locking the detector keeps the closed check and the submit together against other code
        // that locks the same detector.
        synchronized (detector) {
            if (detector.closed.get()) {
                // A closed detector yields a task that has already failed, rather than throwing
                // here.
                DetectorException error = new DetectorException("This detector is already closed!", 14);
                task = new ResultTask();
                task.setError(error);
            } else if (frame.width >= 32 && frame.height >= 32) {
                task = detector.taskRunner.submit(detector.executor, new DetectTask(detector, frame), (TaggedValue) detector.cancelSource.token);
            } else {
                DetectorException error = new DetectorException("InputImage width and height should be at least 32!", 3);
                task = new ResultTask();
                task.setError(error);
            }
        }
        ScanResultHandler resultHandler = new ScanResultHandler(controller, frameHandle);
        // New instances carry the result handler and the frame handle; kinds 8 and 9 matter only
        // to attachCompleter.
        BarcodeScanner successListener = new BarcodeScanner(resultHandler, 8);
        ListenerEntry successEntry = new ListenerEntry(controller.executor, (SuccessListener) successListener);
        // The listeners are added in the order success, failure, completion, all on the
        // controller's executor, with dispatch called after each add.
        task.listenerQueue.add(successEntry);
        task.dispatch();
        ScanFailureListener failureListener = new ScanFailureListener(controller, frameHandle);
        ListenerEntry failureEntry = new ListenerEntry(controller.executor, failureListener);
        task.listenerQueue.add(failureEntry);
        task.dispatch();
        BarcodeScanner completionListener = new BarcodeScanner(frameHandle, 9);
        ListenerEntry completionEntry = new ListenerEntry(controller.executor, (CompleteListener) completionListener);
        task.listenerQueue.add(completionEntry);
        task.dispatch();
    }

    @Override // SuccessListener
    public void onSuccess(Object obj) {
        ScanResultHandler resultHandler = (ScanResultHandler) this.target;
        // The detector result is a list of ScanResult, and each payload's tag says which record
        // type holds the raw value.
        Iterator it = ((List) obj).iterator();
        while (it.hasNext()) {
            ScanResult result = (ScanResult) it.next();
            TaggedValue payload = result.payload;
            String rawValue;
            switch (payload.tag) {
                // Tag 17 holds a BarcodeRecord; any other tag is read as BarcodeData.
                case 17:
                    rawValue = ((BarcodeRecord) payload.value).rawValue;
                    break;
                default:
                    rawValue = ((BarcodeData) payload.value).rawValue;
                    break;
            }
            // Only the first non-empty value is handled.
            if (rawValue != null && rawValue.length() != 0) {
                long currentTimeMillis = System.currentTimeMillis();
                // The same value is reported again only after three seconds.
                if (!rawValue.equals(resultHandler.controller.lastValue) || currentTimeMillis - resultHandler.controller.lastValueTime >= 3000) {
                    // If "ABC" was reported at t=1000, another "ABC" at t=3500 is ignored and one
                    // at t=4000 is reported; an ignored repeat does not refresh the stored time.
                    resultHandler.controller.lastValue = rawValue;
                    resultHandler.controller.lastValueTime = currentTimeMillis;
                    // Scanning stops, so analyze skips later frames until something turns it back
                    // on.
                    resultHandler.controller.scanning = false;
                    // unbindAll releases the camera use cases; any exception is swallowed so the
                    // state change and the event still go out.
                    try {
                        ProcessCameraProvider processCameraProvider = resultHandler.controller.cameraProvider;
                        if (processCameraProvider != null) {
                            processCameraProvider.unbindAll();
                        }
                    } catch (Exception ignored) {
                    }
                    // The camera state update runs on the main thread through the controller's
                    // handler.
                    resultHandler.controller.mainHandler.post(new CameraStateTask(resultHandler.controller, 0));
                    // The value is JSON-quoted before it reaches the bridge, so quotes and control
                    // characters stay escaped.
                    JsBridge.INSTANCE.emit("onScanResult", JSONObject.quote(rawValue));
                }
                break;
            }
        }
        // Runs whether or not a value was reported, letting analyze accept the next frame; the
        // frame handle is released here and again in onComplete.
        resultHandler.controller.busy = false;
        resultHandler.frameHandle.release();
    }

    @Override // CompleteListener
    public void onComplete(ResultTask task) {
        // The completion role: success or failure, the frame handle it holds is released.
        ((FrameHandle) this.target).release();
    }

    @Override // androidx.camera.core.impl.utils.futures.AsyncFunction
    public PendingResult apply(Object obj) {
        // Passes the CameraX target and the Void input to a static helper of ProcessCameraProvider
        // and returns its pending result.
        return ProcessCameraProvider.b((CameraX) this.target, (Void) obj);
    }

    @Override // FutureResolver
    public Object attachCompleter(FutureCompleter completer) {
        // Kinds 1 to 4 each pick a target type; every other kind, including 0, 8 and 9, takes the
        // AudioSource case.
        switch (this.kind) {
            case 1:
                return WaitForRepeatingRequestStart.b((WaitForRepeatingRequestStart) this.target, completer);
            case 2:
                return CameraRepository.b((CameraRepository) this.target, completer);
            case 3:
                return LiveDataObservable.a((LiveDataObservable) this.target, completer);
            case 4:
                return Futures.a((PendingResult) this.target, completer);
            default:
                return AudioSource.a((AudioSource) this.target, completer);
        }
    }
}
