/*
 * Builds the NanoHTTPD responses the app's local web server sends: plain text, streamed,
 * cacheable, redirect, not-found, bundled asset and byte-range replies. For a range request,
 * partialContent passes the Range header through parseRangeHeader, measures the stream with
 * length, clamps the bounds with adjustedRange, skips to the first byte and returns a fixed-length
 * 206 whose Content-Range comes from contentRangeHeader. A RangeNotSatisfiable thrown anywhere on
 * that path becomes a 416 reply. length must run before the skip, because it reads the stream to
 * its end and then rewinds it.
 */
package com.alnolin.flipper.flipperandroid.server

import android.content.Context
import fi.iki.elonen.NanoHTTPD
import fi.iki.elonen.NanoHTTPD.Response
import fi.iki.elonen.NanoHTTPD.Response.Status
import fi.iki.elonen.NanoHTTPD.newChunkedResponse
import fi.iki.elonen.NanoHTTPD.newFixedLengthResponse
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream

/**
 * Buffer size that length uses when it counts the bytes of a stream that is not a file.
 */
const val ONE_MEGA_BYTE = 1024 * 1024
/**
 * One day in seconds (86400), sent as the Cache-Control max-age.
 */
const val MAX_AGE_1_DAY = 60 * 60 * 24

/**
 * Served by emptySVG as an image with a zero-size view box.
 */
const val EMPTY_SVG = """<?xml version="1.0" standalone="no"?><svg viewBox="0 0 0 0"  version="1.1" xmlns="http://www.w3.org/2000/svg"></svg>"""

/**
 * Parse a range header of the form
 * <code>bytes=12-34</code> or<code>bytes=-34</code> or <code>bytes=12-</code>
 *
 * @return a pair of {@link Long} (nullable) as the parse result of the header. The first {@link Long}
 * represents the starting point of the range request, and the second is the ending point. If the
 * value is null, the starting or ending point is not specified. e.g. for <code>bytes=-34</code>, the first
 * Long is null and the second is 34. If both Long values are null, the input header is illegal.
 */
fun parseRangeHeader(header: String): Pair<Long?, Long?> {
    // Splitting on "=" turns "bytes=12-34" into the unit "bytes" and the range text "12-34".
    val bytesAndRanges = header.split("=")
    if (bytesAndRanges[0] != "bytes") {
        throw RangeNotSatisfiable("Can only handle byte ranges")
    }

    val byteRanges = bytesAndRanges[1]

    // A list such as "0-1,5-6" is rejected here, before the range text is split on the dash.
    if (byteRanges.indexOf(",") > 0) {
        throw RangeNotSatisfiable("Can't handle multiple byte ranges")
    }

    val byteRange = byteRanges.split("-")
    // An empty side of the dash becomes null, so "-34" gives (null, 34) and "12-" gives (12,
    // null).
    val start = if (byteRange[0] == "") null else byteRange[0].toLong()
    val end = if (byteRange[1] == "") null else byteRange[1].toLong()

    return Pair(start, end)
}

/**
 * Build the content range header value
 *
 * @param start the starting byte position of the response
 * @param end the ending byte position of the response
 * @param length the length of the body in bytes
 * @return the content range header of the format: <code>bytes <start>-<end>/<length></code>
 */
fun contentRangeHeader(start: Long, end: Long, length: Long): String {
    // For example, (0, 99, 1000) gives "bytes 0-99/1000".
    return """bytes $start-$end/$length"""
}

/**
 * The first and last byte positions of a range within content of the given length: a range with
 * no start is a suffix of that many bytes (<code>bytes=-34</code> is the last 34), and the end is
 * kept within the content.
 */
fun adjustedRange(start: Long?, end: Long?, length: Long): Triple<Long, Long, Long> {
    // This is a suffix range. With a length of 1000 and an end of 34 it gives (966, 999, 1000).
    // maxOf keeps the start at 0 when the suffix is longer than the content, so an end of 2000
    // gives (0, 999, 1000).
    if (start == null && end != null) {
        return Triple(maxOf(length - end, 0), length - 1, length)
    }
    // An open end means the last byte, and a larger end is clamped, so (12, 5000) on 1000 bytes
    // gives (12, 999, 1000). The start is not clamped, so a start past the content leaves the
    // first value above the second.
    return Triple(start ?: 0, minOf(end ?: (length - 1), length - 1), length)
}

/**
 * Get the length of content of the inputStream.
 * The stream is read to its end and then reset, so it should support reset.
 *
 * @param inputStream the inputStream of the content
 * @return the length of the content in bytes
 */
fun length(inputStream: InputStream): Long {
    // A file's size comes from its channel without reading it, so nothing needs to be rewound.
    if (inputStream is FileInputStream) {
        return inputStream.channel.size()
    }
    var ret: Long = 0
    val buffer = ByteArray(ONE_MEGA_BYTE)

    // Reads 1 MiB chunks and adds up the counts until read returns a negative value at the end of
    // the stream.
    do {
        val read = inputStream.read(buffer)
        if (read < 0) {
            break
        }
        ret += read.toLong()
    } while (true)

    // Rewinds so that the caller can serve the content from its beginning.
    inputStream.reset()
    return ret
}

/**
 * A byte range the server can't serve; answered with 416.
 */
class RangeNotSatisfiable(message: String) : Exception(message)

/**
 * The responses of the web server and its controllers.
 */
object ResponseEntity {
    fun ok(): Response = newFixedLengthResponse(Status.OK, NanoHTTPD.MIME_PLAINTEXT, "")

    fun ok(mimeType: String, text: String): Response = newFixedLengthResponse(Status.OK, mimeType, text)

    /**
     * Chunked, because the length of the stream is not known in advance.
     */
    fun ok(mimeType: String, stream: InputStream): Response = newChunkedResponse(Status.OK, mimeType, stream)

    /**
     * A cacheable response may be kept by the web view for MAX_AGE_1_DAY seconds.
     */
    fun ok(mimeType: String, stream: InputStream, cacheable: Boolean): Response = ok(mimeType, stream).apply {
        if (cacheable) {
            addHeader("Cache-Control", "max-age=$MAX_AGE_1_DAY")
        }
    }

    fun error(message: String): Response = newFixedLengthResponse(Status.INTERNAL_ERROR, NanoHTTPD.MIME_PLAINTEXT, message)

    fun notFound(): Response = newFixedLengthResponse(Status.NOT_FOUND, NanoHTTPD.MIME_PLAINTEXT, "Not Found")

    /**
     * The body is empty, and the client goes to the Location header instead.
     */
    fun redirect(url: String): Response = newFixedLengthResponse(Status.REDIRECT, NanoHTTPD.MIME_HTML, "").apply {
        addHeader("Location", url)
    }

    fun emptySVG(): Response = ok("image/svg+xml", EMPTY_SVG)

    /**
     * The bundled web client file at assets/web/<uri>, or 404 when there is none.
     */
    fun webAsset(context: Context, uri: String): Response = try {
        // Leading slashes are trimmed, so "/index.html" opens "web/index.html". The MIME type is
        // picked from the file extension, and an IOException from open gives a 404.
        ok(NanoHTTPD.getMimeTypeForFile(uri), context.assets.open("web/" + uri.trimStart('/')))
    } catch (e: IOException) {
        notFound()
    }

    /**
     * 206 with the requested slice of the stream and its Content-Range (see adjustedRange). 416
     * when the range can't be served.
     */
    fun partialContent(rangeHeader: String, mimeType: String, stream: InputStream): Response = try {
        val (start, end) = parseRangeHeader(rangeHeader)
        // length reads the stream and then rewinds it, so it must come before skip for the offset
        // to count from byte 0.
        val (from, to, total) = adjustedRange(start, end, length(stream))
        // This is true when the start lies beyond the content: "bytes=2000-" on 1000 bytes gives
        // (2000, 999).
        if (from > to) {
            throw RangeNotSatisfiable("Range $rangeHeader is outside the content")
        }
        stream.skip(from)
        // The fixed length to - from + 1 is 100 bytes for 0-99, so only the slice is sent even
        // though the stream goes on.
        newFixedLengthResponse(Status.PARTIAL_CONTENT, mimeType, stream, to - from + 1).apply {
            addHeader("Accept-Ranges", "bytes")
            addHeader("Content-Range", contentRangeHeader(from, to, total))
        }
    } catch (e: RangeNotSatisfiable) {
        // Only RangeNotSatisfiable is turned into a 416, and any other exception reaches the
        // caller.
        newFixedLengthResponse(Status.RANGE_NOT_SATISFIABLE, NanoHTTPD.MIME_PLAINTEXT, e.message)
    }
}
