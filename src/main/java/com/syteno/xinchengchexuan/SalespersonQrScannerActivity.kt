/*
 * Runs a full-screen camera scanner that hands the first decoded QR text back to its caller.
 * onCreate checks the camera permission, builds the views and asks for the camera provider
 * asynchronously. bindCamera then attaches a preview and a frame analyzer that runs on one
 * background thread. analyzeFrame converts each frame to NV21, tries to decode it, and posts
 * success back to the UI thread. Every exit goes through the three finish methods, which share
 * isCompleted so that only the first outcome sets the result.
 */
package com.syteno.xinchengchexuan

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer
import java.util.EnumMap
import java.util.concurrent.Executors

/**
 * 原生扫码页：检查相机权限后使用 CameraX 取帧，用 ZXing 识别二维码，
 * 扫到有效内容后把字符串原样通过结果 Intent 返回。
 */
class SalespersonQrScannerActivity : ComponentActivity() {

    /**
     * One thread, so frames are analyzed one at a time; it is shut down in onDestroy.
     */
    private val analysisExecutor = Executors.newSingleThreadExecutor()
    private lateinit var previewView: PreviewView
    private var cameraProvider: ProcessCameraProvider? = null
    /**
     * Set by whichever finish method runs first; bindCamera and analyzeFrame check it to stop work
     * once a result exists.
     */
    private var isCompleted = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The permission is only checked, never requested here, so the caller must obtain it
        // first; without it the activity ends before any view or camera exists.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            finishWithFailure("需要相机权限才能扫描业务员二维码")
            return
        }

        previewView = PreviewView(this).apply {
            scaleType = PreviewView.ScaleType.FILL_CENTER
            implementationMode = PreviewView.ImplementationMode.COMPATIBLE
        }

        setContentView(createScannerContent())

        val providerFuture = ProcessCameraProvider.getInstance(this)
        // The listener runs on the main executor, so bindCamera and finishWithFailure run on the
        // UI thread; an exception from get() becomes a failure result.
        providerFuture.addListener(
            {
                runCatching { providerFuture.get() }
                    .onSuccess { bindCamera(it) }
                    .onFailure { finishWithFailure("相机初始化失败，请稍后重试") }
            },
            ContextCompat.getMainExecutor(this)
        )
    }

    private fun createScannerContent(): View {
        val root = FrameLayout(this).apply {
            setBackgroundColor(Color.BLACK)
        }
        root.addView(
            previewView,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
        )
        // Purely visual overlay; decoding always uses the whole frame, not just this 280x220 dp
        // box.
        root.addView(
            ScannerLineView(this),
            FrameLayout.LayoutParams(dp(280), dp(220), Gravity.CENTER)
        )
        root.addView(
            TextView(this).apply {
                text = "扫描二维码"
                setTextColor(Color.WHITE)
                textSize = 18f
                gravity = Gravity.CENTER
                setShadowLayer(8f, 0f, 1f, Color.BLACK)
            },
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                dp(48),
                Gravity.TOP
            ).apply {
                topMargin = dp(28)
            }
        )
        root.addView(
            Button(this).apply {
                text = "取消"
                setTextColor(Color.WHITE)
                setBackgroundColor(Color.TRANSPARENT)
                setOnClickListener { finishWithCanceled() }
            },
            FrameLayout.LayoutParams(dp(88), dp(52), Gravity.TOP or Gravity.END).apply {
                topMargin = dp(18)
                rightMargin = dp(12)
            }
        )
        return root
    }

    private fun bindCamera(provider: ProcessCameraProvider) {
        // The provider can arrive after the user cancelled or the activity started finishing, and
        // binding then would start a camera nobody sees.
        if (isFinishing || isCompleted) {
            return
        }

        cameraProvider = provider
        val preview = Preview.Builder()
            .build()
            .apply { setSurfaceProvider(previewView.surfaceProvider) }
        // KEEP_ONLY_LATEST drops frames that arrive while a decode is running, so slow decodes
        // never build a backlog.
        val analysis = ImageAnalysis.Builder()
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .build()
            .apply { setAnalyzer(analysisExecutor, ::analyzeFrame) }

        runCatching {
            // Clearing earlier use cases first keeps a rebind from failing on use cases that are
            // already bound; binding to this lifecycle stops the camera when the activity stops.
            provider.unbindAll()
            provider.bindToLifecycle(
                this,
                CameraSelector.DEFAULT_BACK_CAMERA,
                preview,
                analysis
            )
        }.onFailure {
            finishWithFailure("相机启动失败，请稍后重试")
        }
    }

    private fun analyzeFrame(imageProxy: ImageProxy) {
        // CameraX delivers no further frames until each ImageProxy is closed, so every path must
        // close it.
        if (isCompleted) {
            imageProxy.close()
            return
        }

        // Width and height are read before close because the proxy must not be used afterwards.
        val width = imageProxy.width
        val height = imageProxy.height
        val nv21 = runCatching { imageProxy.toNv21() }.getOrNull()
        // Closing right after the copy lets the next frame be delivered while this one is being
        // decoded.
        imageProxy.close()
        // A conversion error, such as a missing image or a plane count other than three, silently
        // skips the frame.
        if (nv21 == null) {
            return
        }
        // The NV21 array starts with width*height luminance bytes, which is all this source reads;
        // the crop covers the full frame, without mirroring.
        val source = PlanarYUVLuminanceSource(
            nv21,
            width,
            height,
            0,
            0,
            width,
            height,
            false
        )
        val hints = EnumMap<DecodeHintType, Any>(DecodeHintType::class.java).apply {
            put(DecodeHintType.POSSIBLE_FORMATS, listOf(BarcodeFormat.QR_CODE))
            put(DecodeHintType.TRY_HARDER, true)
        }
        val reader = MultiFormatReader().apply { setHints(hints) }
        // decode throws when no QR code is found, and runCatching turns that into null, so the
        // frame is simply skipped; blank text is ignored the same way.
        val content = runCatching {
            reader.decode(BinaryBitmap(HybridBinarizer(source))).text
        }.getOrNull()
        if (!content.isNullOrBlank()) {
            // Several frames may decode before the UI thread runs; the isCompleted guard in
            // finishWithSuccess keeps only the first one.
            runOnUiThread { finishWithSuccess(content) }
        }
    }

    private fun finishWithSuccess(content: String) {
        if (isCompleted) {
            return
        }
        isCompleted = true
        cameraProvider?.unbindAll()
        setResult(
            Activity.RESULT_OK,
            Intent().putExtra(contentExtra, content)
        )
        finish()
    }

    private fun finishWithCanceled() {
        if (isCompleted) {
            return
        }
        isCompleted = true
        cameraProvider?.unbindAll()
        setResult(Activity.RESULT_CANCELED)
        finish()
    }

    /**
     * Uses the same RESULT_CANCELED code as a user cancel, so the caller tells the two apart only
     * by the presence of the failure message extra.
     */
    private fun finishWithFailure(message: String) {
        if (isCompleted) {
            return
        }
        isCompleted = true
        cameraProvider?.unbindAll()
        setResult(
            Activity.RESULT_CANCELED,
            Intent().putExtra(failureMessageExtra, message)
        )
        finish()
    }

    /**
     * Unbinding again after a finish method does no harm; shutdownNow interrupts any analysis
     * still running.
     */
    override fun onDestroy() {
        cameraProvider?.unbindAll()
        analysisExecutor.shutdownNow()
        super.onDestroy()
    }

    /**
     * Truncates toward zero, e.g. 280 dp at density 2.75 gives 770 px.
     */
    private fun dp(value: Int): Int {
        return (value * resources.displayMetrics.density).toInt()
    }

    companion object {
        const val contentExtra = "salesperson_qr_content"
        const val failureMessageExtra = "salesperson_qr_failure"
    }
}
