/*
 * Extracts single frames from a video file and reads its frame rate, both through an
 * FFmpegMediaMetadataRetriever that is opened on the file's path and released in a finally block.
 * The frame server converts a frame index into a timestamp using the container's frame-rate
 * metadata, grabs the nearest frame, encodes it as full-quality JPEG and returns the bytes as an
 * HTTP response.
 */
package com.alnolin.flipper.flipperandroid.feature.videoutil

import android.graphics.Bitmap
import com.alnolin.flipper.flipperandroid.server.ResponseEntity
import fi.iki.elonen.NanoHTTPD
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.math.roundToInt
import wseemann.media.FFmpegMediaMetadataRetriever

object VideoUtil {

    fun serveFrameFromVideoFile(
        file: File,
        frame: Int
    ): NanoHTTPD.Response {
        val retriever = FFmpegMediaMetadataRetriever()
        try {
            retriever.setDataSource(file.absolutePath)
            val frameRate = retriever.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_FRAMERATE).toDouble()
            // getFrameAtTime takes microseconds; the frame rate may be fractional (29.97), so frame 10
            // at 30 fps is at 333333 µs.
            val ts = (frame * 1_000_000L / frameRate).toLong()
            // OPTION_CLOSEST takes the frame nearest the timestamp rather than the nearest sync
            // frame, so the requested index is matched as closely as the decoder allows.
            val bitmap = retriever.getFrameAtTime(ts, FFmpegMediaMetadataRetriever.OPTION_CLOSEST)

            val output = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output)
            val bs = ByteArrayInputStream(output.toByteArray())
            return ResponseEntity.ok("image/jpeg", bs, true)
        } finally {
            // Runs on success and on any exception, so native retriever resources are freed once
            // per call.
            retriever.release()
        }
    }

    fun getFrameRate(file: File): Int {
        val retriever = FFmpegMediaMetadataRetriever()
        try {
            retriever.setDataSource(file.absolutePath)
            // Rounded to a whole number, so a 29.97 fps file reports 30.
            return retriever.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_FRAMERATE).toDouble().roundToInt()
        } finally {
            retriever.release()
        }
    }
}
