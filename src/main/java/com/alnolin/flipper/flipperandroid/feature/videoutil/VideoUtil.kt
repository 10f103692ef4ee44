package com.alnolin.flipper.flipperandroid.feature.videoutil

import android.graphics.Bitmap
import com.alnolin.flipper.flipperandroid.server.ResponseEntity
import fi.iki.elonen.NanoHTTPD
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import wseemann.media.FFmpegMediaMetadataRetriever

object VideoUtil {

    fun serveFrameFromVideoFile(
        file: File,
        frame: Int
    ): NanoHTTPD.Response {
        val retriever = FFmpegMediaMetadataRetriever()
        retriever.setDataSource(file.absolutePath)
        val frameRate = retriever.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_FRAMERATE).toLong()
        // getFrameAtTime takes microseconds. The per-frame step is whole milliseconds, so at 30
        // fps 1000 / 30 = 33 and frame 10 maps to 330000 µs. A frame rate of 0 throws
        // ArithmeticException.
        val ts = frame * (1000 / frameRate) * 1000
        val bitmap = retriever.getFrameAtTime(ts, FFmpegMediaMetadataRetriever.OPTION_CLOSEST)

        val output = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output)
        val bs = ByteArrayInputStream(output.toByteArray())
        return ResponseEntity.ok("image/jpeg", bs, true)
    }

    fun getFrameRate(file: File): Int {
        val retriever = FFmpegMediaMetadataRetriever()
        retriever.setDataSource(file.absolutePath)
        return retriever.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_FRAMERATE).toInt()
    }
}
