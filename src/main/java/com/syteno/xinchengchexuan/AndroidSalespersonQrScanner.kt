/*
 * Turns a scan request into a camera-permission prompt and a scanner activity, and reports back
 * through one pending callback. requestScan stores the callback, then either launches the scanner
 * directly or asks for the camera permission first. Each activity-result handler takes that
 * callback, clears it and delivers a single outcome. A shared-preferences flag records that the
 * permission was asked for before, so a later denial can be told apart from a first refusal. Both
 * launchers are registered during construction, so the instance must exist before the activity is
 * started.
 */
package com.syteno.xinchengchexuan

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.syteno.xinchengchexuan.app.SalespersonQrScanner
import com.syteno.xinchengchexuan.app.SalespersonQrScannerCallback

class AndroidSalespersonQrScanner(
    private val activity: ComponentActivity,
) : SalespersonQrScanner {
    private val permissionPreferences: SharedPreferences = activity.getSharedPreferences(
        permissionPreferencesName,
        Context.MODE_PRIVATE,
    )
    /**
     * Non-null while a scan is in progress. It also acts as the busy flag that rejects overlapping
     * requests. close() drops it, so results that arrive later are ignored.
     */
    private var pendingCallback: SalespersonQrScannerCallback? = null

    private val cameraPermissionLauncher: ActivityResultLauncher<String> =
        activity.registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) {
                launchScannerActivity()
            } else {
                val permissionRequested = permissionPreferences.getBoolean(
                    cameraPermissionRequestedKey,
                    false,
                )
                val shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(
                    activity,
                    Manifest.permission.CAMERA,
                )
                // If the flag shows an earlier request and no rationale is to be shown, the denial
                // is treated as permanent and the message points the user to system settings.
                // Otherwise a general message says the permission is needed.
                completeFailure(
                    when {
                        permissionRequested && !shouldShowRationale -> "相机权限已关闭，请在系统设置中允许后再扫描二维码"
                        else -> "需要相机权限才能扫描业务员二维码"
                    },
                )
            }
        }

    private val scannerActivityLauncher: ActivityResultLauncher<Intent> =
        activity.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val callback = pendingCallback ?: return@registerForActivityResult
            pendingCallback = null

            // A failure message from the scanner takes priority over the result code, so it is
            // checked before RESULT_OK.
            val failure = result.data?.getStringExtra(SalespersonQrScannerActivity.failureMessageExtra)
            if (!failure.isNullOrBlank()) {
                callback.onFailure(failure)
                return@registerForActivityResult
            }
            if (result.resultCode != Activity.RESULT_OK) {
                callback.onCanceled()
                return@registerForActivityResult
            }

            // Trimming makes whitespace-only content count as an unreadable code.
            val content = result.data?.getStringExtra(SalespersonQrScannerActivity.contentExtra)?.trim()
            if (content.isNullOrBlank()) {
                callback.onFailure("未识别到有效的二维码内容")
                return@registerForActivityResult
            }

            callback.onScanned(content)
        }

    override fun requestScan(callback: SalespersonQrScannerCallback) {
        if (pendingCallback != null) {
            callback.onFailure("二维码扫描正在进行中，请完成或取消后重试")
            return
        }

        pendingCallback = callback
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            launchScannerActivity()
            return
        }

        cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
        // The flag is set whenever a prompt is launched, so the denial handler can tell whether a
        // prompt was requested before.
        permissionPreferences.edit()
            .putBoolean(cameraPermissionRequestedKey, true)
            .apply()
    }

    override fun hasCameraPermission(): Boolean =
        ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

    override fun close() {
        pendingCallback = null
    }

    private fun launchScannerActivity() {
        // Skips the launch when close() cleared the callback before the permission result arrived.
        if (pendingCallback == null) return
        scannerActivityLauncher.launch(Intent(activity, SalespersonQrScannerActivity::class.java))
    }

    private fun completeFailure(message: String) {
        val callback = pendingCallback ?: return
        pendingCallback = null
        callback.onFailure(message)
    }

    private companion object {
        const val permissionPreferencesName = "salesperson_qr_scanner"
        const val cameraPermissionRequestedKey = "camera_permission_requested"
    }
}
