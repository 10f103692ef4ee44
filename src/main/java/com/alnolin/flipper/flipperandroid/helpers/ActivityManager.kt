/*
 * Turns activity-result round trips into suspend calls. Each request takes a fresh request code
 * from an atomic counter, stores its callback in a concurrent map under that code, and starts the
 * intent. The activity must forward its results to handleActivityResult, which removes the
 * callback and runs it once; an unknown or repeated code does nothing. The suspend methods wrap
 * this in suspendCancellableCoroutine and resume with a boolean or a file handle.
 */
package com.alnolin.flipper.flipperandroid.helpers

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.ContentResolver
import android.content.Intent
import android.provider.Settings
import androidx.core.app.ActivityCompat
import com.alnolin.flipper.flipperandroid.MainActivity
import java.io.FileOutputStream
import java.io.InputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

class ActivityManager(private val mainActivity: MainActivity) {
    /**
     * incrementAndGet is used, so the first request code is 2001 and each later one is one higher.
     */
    private val incrementalRequestCode = AtomicInteger(2000);
    private val requestCallbacks: ConcurrentHashMap<Int, (Boolean, Int, Intent?) -> Unit> =
        ConcurrentHashMap()

    class SaveFileHandle(val path: String?, val fos: FileOutputStream?)
    class LoadFileHandle(val path: String?, val fis: InputStream?)

    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The callback is removed rather than read, so it runs at most once and finished requests
        // do not stay in the map.
        val callback = requestCallbacks.remove(requestCode)
        // Success means any result other than RESULT_CANCELED, so RESULT_OK and custom result
        // codes both count as success.
        callback?.also { call ->
            call(resultCode != Activity.RESULT_CANCELED, resultCode, data)
        }
    }

    private fun runActivityForResult(intent: Intent, callback: (Boolean, Int, Intent?) -> Unit) {
        val requestCode = incrementalRequestCode.incrementAndGet()
        // The callback is registered before the activity starts, so a result can never arrive
        // before its callback is in the map.
        requestCallbacks[requestCode] = callback
        ActivityCompat.startActivityForResult(mainActivity, intent, requestCode, null);
    }

    internal val contentResolver: ContentResolver
        get() = mainActivity.contentResolver

    suspend fun requestEnableBluetooth() : Boolean {
        return suspendCancellableCoroutine { cont ->
            val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            // Resumes with true unless the user cancelled the system prompt.
            runActivityForResult(enableBtIntent, callback = { success, _, _ ->
                cont.resume(success)
            })
        }
    }

    suspend fun requestEnableLocationServices() : Boolean {
        return suspendCancellableCoroutine { cont ->
            val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
            runActivityForResult(intent, callback = { success, _, _ ->
                cont.resume(success)
            })
        }
    }

    suspend fun requestSaveFile(mimeType: String, filename: String): SaveFileHandle? {
        return suspendCancellableCoroutine { cont ->
            val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                type = mimeType
                putExtra(Intent.EXTRA_TITLE, filename)
            }
            // The success flag is ignored here; only RESULT_OK yields a handle, and every other
            // result resumes with null.
            runActivityForResult(intent, callback = { _, resultCode: Int, resultData: Intent? ->
                var result: SaveFileHandle? = null
                if (resultCode == Activity.RESULT_OK) {
                    // The path is the returned URI as a string, and the stream is opened through
                    // the content resolver. Both are null when the result carries no URI, and the
                    // caller owns any opened stream.
                    result = SaveFileHandle(resultData?.dataString,
                        (resultData?.data?.let { uri ->
                            contentResolver.openOutputStream(uri)
                        }) as FileOutputStream?)
                }
                cont.resume(result)
            })
        }
    }

    suspend fun requestLoadFile(mainType: String,
                                mimeTypes: Collection<String>): LoadFileHandle? {
        return suspendCancellableCoroutine { cont ->
            val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                type = mainType
                // EXTRA_MIME_TYPES narrows the picker to the listed types within mainType.
                putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes.toTypedArray())
            }
            runActivityForResult(intent, callback = { _, resultCode: Int, resultData: Intent? ->
                var result: LoadFileHandle? = null
                if (resultCode == Activity.RESULT_OK) {
                    // The caller receives an open input stream, or null if there is no URI, and is
                    // responsible for closing it.
                    result = LoadFileHandle(resultData?.dataString,
                        resultData?.data?.let { uri ->
                            contentResolver.openInputStream(uri)
                        })
                }
                cont.resume(result)
            })
        }
    }
}
