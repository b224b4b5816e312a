/*
 * Plain shared state with no logic of its own. The constructor stores the activity, which doubles
 * as the lifecycle owner, and the preview view; the handler, executor, analyzer and detector are
 * created with the controller. The analyzer receives this controller, so it and the listeners
 * reach the same flags and last-value fields.
 */
package scan;

import android.os.Handler;
import android.os.Looper;

import androidx.camera.core.Camera;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.lifecycle.LifecycleOwner;

import app.scan.BarcodeScanner;

import com.ralralor.authenticator.MainActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import vision.ScanDetector;

/**
 * The camera overlay's state: the bound provider, the preview, the analysis thread and the QR
 * detector, shared by NativeBridge, the binding in ActionRunnable kind 9 and BarcodeScanner.
 */
public final class QrScanController {
    public final MainActivity activity;
    public final PreviewView previewView;
    public final LifecycleOwner lifecycleOwner;
    /**
     * Posts run on the main thread, where view changes such as the preview's visibility belong.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    // Frames are analysed and the detector's listeners run on this one thread.
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final BarcodeScanner qrAnalyzer = new BarcodeScanner(this, 0);
    public final ScanDetector detector = new ScanDetector();
    /**
     * Volatile, so a write from the main thread or from the analysis thread is seen by the other
     * without locking.
     */
    public volatile boolean scanning;
    public volatile boolean busy;
    public ProcessCameraProvider cameraProvider;
    public Camera camera;
    public boolean cameraBound;
    public String lastValue;
    public long lastValueTime;

    public QrScanController(MainActivity activity, PreviewView previewView) {
        this.activity = activity;
        this.previewView = previewView;
        this.lifecycleOwner = activity;
    }
}
