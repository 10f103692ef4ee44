/*
 * Records mono 44.1 kHz AAC from the microphone while polling the recorder's peak amplitude on the
 * main looper. Every emitInterval milliseconds it passes a normalised level and the elapsed
 * seconds to onLevelUpdate. When the audio is not to be kept, output goes to /dev/null so level
 * updates still work. Starting is a no-op while a recorder exists, except that a save request
 * replaces a discard-only recorder. Stopping cancels polling, releases the recorder and returns
 * its output path.
 */
package com.alnolin.flipper.flipperandroid.helpers

import android.content.Context
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import com.alnolin.flipper.flipperandroid.FlipperLogger
import java.io.File

class AudioRecorder(
    private val context: Context,
    private val mediaRecorderFactory: () -> MediaRecorder,
    private val onLevelUpdate: (Double, Double) -> Unit) {

    companion object {
        const val TAG = "AudioRecorder"
        private const val devNullPath = "/dev/null"

    }
    private var mediaRecorder: MediaRecorder? = null
    private var currentOutputFile: String? = null
    private val timer: Handler = Handler(Looper.getMainLooper())
    private var currentTime: Long? = null

    /**
     * True only while a recorder is writing to a real temporary file.
     */
    fun getWillSaveRecording(): Boolean {
        return currentOutputFile != null && currentOutputFile != devNullPath
    }

    fun startMediaRecorder(saveRecording: Boolean, emitInterval: Long) {
        // If saveRecording with new configuration
        if (mediaRecorder != null && saveRecording && currentOutputFile == devNullPath) {
            stopMediaRecorder()       // ...stop current recorder
        }
        if (mediaRecorder == null) {
            if (saveRecording) {
                // Elapsed time is tracked only for saved recordings; otherwise the callback
                // receives 0.0.
                currentTime = System.currentTimeMillis()
            }
            // The source, output format, encoder and output file are set in the order
            // MediaRecorder requires before prepare().
            mediaRecorder = mediaRecorderFactory()
            mediaRecorder?.setAudioChannels(1);
            mediaRecorder?.setAudioSamplingRate(44100);
            mediaRecorder?.setAudioSource(MediaRecorder.AudioSource.MIC)
            mediaRecorder?.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS)
            mediaRecorder?.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            currentOutputFile = if(saveRecording) {
                // Each saved recording gets a new, uniquely named file in the app cache, and
                // stopMediaRecorder returns this path.
                File.createTempFile("recording", ".wav", context.cacheDir).absolutePath
            } else {
                devNullPath // Dummy output when not saving, since level updates also come from the recorder
            }
            mediaRecorder?.setOutputFile(currentOutputFile)

            mediaRecorder?.prepare()

            FlipperLogger.d(TAG, "Starting mediaRecorder")
            mediaRecorder?.start()

            timer.post(object : Runnable {
                override fun run() {
                    val currentAmplitude = getAmplitude()
                    val elapsed =
                        currentTime?.let { (System.currentTimeMillis() - it).toDouble() / 1000 }
                            ?: 0.0
                    onLevelUpdate(currentAmplitude, elapsed)
                    // The runnable reschedules itself, so polling continues until
                    // stopMediaRecorder clears the handler.
                    timer.postDelayed(this, emitInterval)
                }
            });

        }
    }

    fun stopMediaRecorder(): String? {
        // Polling is cancelled first, so no scheduled tick reads amplitude from a recorder that is
        // being released.
        timer.removeCallbacksAndMessages(null)
        FlipperLogger.d(TAG, "Stopping mediaRecorder")
        try {
            // stop() can throw, for example when it is called right after start with no data. The
            // error is caught so release and the state reset still happen.
            mediaRecorder?.stop()
        } catch (e: Exception) {
            FlipperLogger.e(TAG, "Failed to stop mediaRecorder: ${e.message}")
        }
        val fileUri = currentOutputFile
        mediaRecorder?.release()
        mediaRecorder = null
        currentOutputFile = null
        currentTime = null

        // Returns "/dev/null" for a discard-only session and null if no recorder was running.
        return fileUri
    }

    fun getAmplitude(): Double {
        return try {
            (mediaRecorder?.maxAmplitude?.toDouble() ?: 0.0) / 32768
        } catch (e: IllegalStateException) {
            SentryHelper.capture(e)
            FlipperLogger.d(TAG, "Could not get max amplitude: ${e.message}")
            0.0
        }
    }
}
