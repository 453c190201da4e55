/*
 * Shows a live camera preview behind a transparent-centre overlay and takes one still photo. The
 * user can switch between the back and front lenses. Setup asks for camera permission first, and
 * `startCamera` runs only once it is granted. `startCamera` gets the camera provider
 * asynchronously and rebinds the preview and a new `ImageCapture` each time it runs. An
 * orientation listener keeps `rotation` current, but it is read only when that `ImageCapture` is
 * built. `takePhoto` decodes the captured frame, rotates it upright, writes it as a JPEG in the
 * cache directory, returns the path under "imagePath" with RESULT_OK and finishes.
 */
package com.zendavel.qvr.faceprofile;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.common.util.concurrent.ListenableFuture;
import com.zendavel.qvr.R;
import com.zendavel.qvr.common.CameraPermissionGuide;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FaceCaptureActivity extends AppCompatActivity {
    protected PreviewView previewView;
    protected ImageCapture imageCapture;
    protected ExecutorService cameraExecutor;
    protected View mBtnBack = null;
    protected View mBtnSwitchCamera = null;
    protected View mBtnTakePhoto = null;
    
    protected static final int REQUEST_CODE_PERMISSIONS = 10;
    protected static final String[] REQUIRED_PERMISSIONS = {Manifest.permission.CAMERA};
    /**
     * Chooses the lens that `startCamera` asks for; it starts true, so the back camera opens
     * first, and the switch button flips it before rebinding.
     */
    protected boolean isBackCamera = true;
    private OrientationEventListener orientationEventListener; 
    /**
     * Last display rotation seen by the orientation listener. It is only applied when
     * `startCamera` builds a new ImageCapture, so turning the device after binding changes nothing
     * until the next rebind.
     */
    private int rotation;
    /**
     * Static message shown once as a short toast after the next successful bind, then cleared;
     * being static, a value set before this activity opens is still shown.
     */
    public static String mErrorMsg = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts at 0 so a device without an orientation sensor still gets a defined target
        // rotation.
        rotation = 0;
        try {
            setContentView(R.layout.activity_facecapture);
            orientationEventListener = new OrientationEventListener(this) {
                @Override
                public void onOrientationChanged(int orientation) {
                    // Unknown orientation (for example the device lying flat) keeps the previous
                    // rotation.
                    if (orientation == ORIENTATION_UNKNOWN) {
                        return;
                    }
                    // Stores the display rotation, not the raw sensor degrees, because
                    // setTargetRotation takes one of the four quarter-turn display constants.
                    rotation = getWindowManager().getDefaultDisplay().getRotation();
                }
            };

            // If the sensor can't report orientation, the listener is never enabled and `rotation`
            // stays 0.
            if (orientationEventListener.canDetectOrientation()) {
                orientationEventListener.enable();
            }


            cameraExecutor = Executors.newSingleThreadExecutor();

            mBtnBack = findViewById(R.id.btnBack);
            mBtnBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
            mBtnSwitchCamera = findViewById(R.id.btnSwitchCamera);
            mBtnSwitchCamera.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Flips the lens and rebinds at once; `startCamera` unbinds the old use cases
                    // first.
                    isBackCamera = !isBackCamera;
                    startCamera();
                }
            });
            previewView = findViewById(R.id.previewView);
            RelativeLayout centerOverlay = findViewById(R.id.centerOverlay);
            centerOverlay.setBackground(new TransparentCenterOverlayDrawable());
            mBtnTakePhoto = findViewById(R.id.captureButton);
            mBtnTakePhoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    takePhoto();
                }
            });
            // Without permission the camera waits for `onRequestPermissionsResult` to start it.
            if (allPermissionsGranted()) {
                startCamera();
            } else {
                ActivityCompat.requestPermissions(this, REQUIRED_PERMISSIONS, REQUEST_CODE_PERMISSIONS);
            }
        } catch (Exception e) {
            // Any setup failure is only printed, and the activity stays open.
            e.printStackTrace();
        }
    }

    protected void startCamera() {
        ListenableFuture<ProcessCameraProvider> cameraProviderFuture = ProcessCameraProvider.getInstance(this);
        // The listener runs on the main executor, so binding and the toast happen on the UI
        // thread.
        cameraProviderFuture.addListener(() -> {
            try {
                ProcessCameraProvider cameraProvider = cameraProviderFuture.get();
                Preview preview = new Preview.Builder().build();
                preview.setSurfaceProvider(previewView.getSurfaceProvider());
                // Each bind replaces the field with a new capture use case, and `takePhoto` always
                // reads the latest one.
                imageCapture = new ImageCapture.Builder().setTargetRotation(rotation).build();
                CameraSelector cameraSelector = new CameraSelector.Builder()
                        .requireLensFacing(isBackCamera ? CameraSelector.LENS_FACING_BACK : CameraSelector.LENS_FACING_FRONT)
                        .build();
                // Clears what was bound earlier, so a first start and a lens switch both end with
                // only this preview and capture bound.
                cameraProvider.unbindAll();
                cameraProvider.bindToLifecycle(this, cameraSelector, preview, imageCapture);
                if (null != mErrorMsg && mErrorMsg.length() > 0) {
                    Toast.makeText(this, mErrorMsg, Toast.LENGTH_SHORT).show();
                    mErrorMsg = "";
                }
            } catch (Exception e) {
                // A binding failure, such as no camera with the requested facing, is logged and
                // the preview stays blank.
                Log.e("FaceCapture", "Use case binding failed", e);
            }
        }, ContextCompat.getMainExecutor(this));
    }

    protected void takePhoto() {
        ImageCapture imageCapture = this.imageCapture;
        // The field is null until the first successful bind, so taps made before then are ignored.
        if (imageCapture == null) return;

        imageCapture.takePicture(ContextCompat.getMainExecutor(this), 
        new ImageCapture.OnImageCapturedCallback() {
            @Override
            public void onCaptureSuccess(@NonNull ImageProxy image) {
                // Degrees needed to turn the frame upright; for example, 90 makes a 4000x3000
                // frame a 3000x4000 bitmap.
                float rotate = image.getImageInfo().getRotationDegrees();
                Bitmap bitmap = imageProxyToBitmap(image);
                bitmap = RotateBitmap(bitmap, rotate);
                FileOutputStream outputStream = null;
                try {
                    // A random UUID name gives every capture its own file in the app cache
                    // directory.
                    File file = new File(getCacheDir(), UUID.randomUUID().toString()+".jpg");
                    outputStream = new FileOutputStream(file);
                    // Quality 100 keeps the JPEG at maximum quality.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                    outputStream.flush();
                    outputStream.close();
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("imagePath", file.getAbsolutePath());
                    // The result is set only after a successful write; on failure the activity
                    // still finishes with the default canceled result.
                    setResult(RESULT_OK, resultIntent);
                }catch (Exception e){
                    e.printStackTrace();
                } finally {
                    // Closes the stream on the failure path too; closing a FileOutputStream that
                    // is already closed does nothing.
                    if (outputStream != null) {
                        try {
                            outputStream.close();
                        } catch (Exception ignored) {
                        }
                    }
                    // Closing the ImageProxy hands its buffer back to ImageCapture.
                    image.close();
                }
                // Runs whether or not saving succeeded, so one capture always ends the screen.
                finish();
            }

            @Override
            public void onError(@NonNull ImageCaptureException exception) {
                // A capture error is only logged, and the activity stays open so the user can try
                // again.
                Log.e("FaceCaptureActivity", "Image capture failed", exception);
            }
        });
    }

    private Bitmap imageProxyToBitmap(@NonNull ImageProxy image) {
        // With this in-memory callback, plane 0 holds the whole encoded image, so its remaining
        // bytes decode straight into a bitmap.
        ByteBuffer byteBuffer = image.getPlanes()[0].getBuffer();
        byte[] bytes = new byte[byteBuffer.remaining()];
        byteBuffer.get(bytes);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    private boolean allPermissionsGranted() {
        // Returns false as soon as any required permission is not granted.
        for (String permission : REQUIRED_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CODE_PERMISSIONS) {
            if (allPermissionsGranted()) {
                startCamera();
            } else {
                // Empty results mean the request was interrupted, so the activity closes without
                // showing the guide.
                if(grantResults.length == 0){
                    finish();
                    return;
                }
                // After a real denial, the guide is shown with `finish` as its completion action.
                CameraPermissionGuide.onCameraPermissionDenied(this, this::finish);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (orientationEventListener != null) {
            orientationEventListener.disable();
        }
        // Stops the single-thread executor created in onCreate.
        cameraExecutor.shutdown();
    }

    /**
     * Rotates the bitmap with a matrix and filtering. If creating the bitmap throws, it returns
     * the original unrotated bitmap.
     */
    protected Bitmap RotateBitmap(Bitmap source, float angle) {
        try {
            Matrix matrix = new Matrix();
            matrix.postRotate(angle);
            return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return source;
    }

}
