/*
 * Scans QR codes with the back camera in a full-screen activity and hands the decoded text back to
 * the caller. onCreate inflates the layout, then setupScanner attaches a QR-only BarcodeDetector
 * to the processor, builds a CameraSource around it and registers the surface callback. The
 * preview runs only while the SurfaceView's surface exists. The first non-empty detection batch
 * sets the result and finishes the activity. The close button finishes without setting any result.
 */
package com.beldaren.remonlineowner.ui.login

import android.content.Context
import android.content.Intent
import android.hardware.Camera
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity

import com.google.android.gms.vision.CameraSource
import com.google.android.gms.vision.Detector
import com.google.android.gms.vision.barcode.Barcode
import com.google.android.gms.vision.barcode.BarcodeDetector
import com.beldaren.remonlineowner.R

class CaptureActivity : AppCompatActivity() {

    private lateinit var cameraSource: CameraSource
    private lateinit var detector: BarcodeDetector
    private lateinit var cameraSurfaceView: SurfaceView
    private lateinit var closeButton: ImageView
    private val requestCodeCameraPermission = 1001

    companion object{
        /**
         * Callers compare the returned result code with this value and read the scanned text from
         * the extra named by resultStringKey.
         */
        const val resultCode = 0x42
        const val resultStringKey = "result_qrscan_string"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Window features must be requested before setContentView or the framework throws, so this
        // call and the fullscreen flag come before the layout is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN)
        setContentView(R.layout.activity_capture)

        cameraSurfaceView = findViewById(R.id.capture_camera_preview)
        closeButton = findViewById(R.id.capture_close)
        closeButton.setOnClickListener(Closer())
        setupScanner()
    }

    private fun setupScanner(){

        detector = BarcodeDetector.Builder(this)
            .setBarcodeFormats(Barcode.QR_CODE)
            .build()

        // The processor is attached before the camera source exists, so the first frames the
        // camera feeds into the detector already have a receiver.
        detector.setProcessor(processor)

        val displayMetrics = DisplayMetrics()

        // From API 30 the activity's own display supplies real metrics, including system bars,
        // while older versions fall back to the deprecated default display.
        if (Build.VERSION.SDK_INT >= 30) {
            display?.getRealMetrics(displayMetrics)
        } else {
            @Suppress("DEPRECATION")
            (getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.getMetrics(displayMetrics)
        }

        // Height is passed as the requested width, so a portrait 1080x2340 screen asks for a
        // 2340x1080 preview, and CameraSource picks the closest size the camera supports.
        cameraSource =  CameraSource.Builder(applicationContext, detector)
            .setAutoFocusEnabled(true)
            .setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)
            .setFacing(CameraSource.CAMERA_FACING_BACK)
            .setRequestedPreviewSize(displayMetrics.heightPixels, displayMetrics.widthPixels)
            .build()

        // Starting is deferred to surfaceCreated because CameraSource.start needs a surface holder
        // whose surface already exists.
        cameraSurfaceView.holder.addCallback(surfaceCallback)
    }

    // Releases the camera and the detector; surfaceDestroyed only stops the preview.
    override fun onDestroy() {
        super.onDestroy()
        cameraSource.release()
    }

    private inner class Closer: View.OnClickListener {
        override fun onClick(v: View?) {
            finish()
        }

    }

    private val surfaceCallback = object : SurfaceHolder.Callback {
        override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

        override fun surfaceCreated(holder: SurfaceHolder) {
            cameraSource.start(holder);
        }

        override fun surfaceDestroyed(holder: SurfaceHolder) {
            cameraSource.stop();
        }
    }

    private val processor = object: Detector.Processor<Barcode>{
        override fun release() { }

        override fun receiveDetections(detections: Detector.Detections<Barcode>) {
            // detectedItems is a SparseArray, so with several codes in view only the one at index
            // 0 is returned.
            val barcode = detections.detectedItems
            if (barcode.size() != 0) {
                    setResult(resultCode,Intent().putExtra(resultStringKey,detections.detectedItems.valueAt(0).displayValue))
                    finish()
                }
            }
    }
}
