/*
 * Stand-in for wseemann.media.FFmpegMediaMetadataRetriever, written for this project: no registry
 * serves a build of that library that loads on the JVM. It has only the members VideoUtil calls and
 * hands the work on to android.media.MediaMetadataRetriever.
 */
package wseemann.media;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import java.io.IOException;

public class FFmpegMediaMetadataRetriever {
    /** Frames per second, as a decimal number (30.0, 29.97). */
    public static final String METADATA_KEY_FRAMERATE = "framerate";
    public static final int OPTION_CLOSEST = MediaMetadataRetriever.OPTION_CLOSEST;

    private final MediaMetadataRetriever retriever = new MediaMetadataRetriever();

    public void setDataSource(String path) {
        retriever.setDataSource(path);
    }

    /**
     * The frame rate is the video's frame count over its duration, else its capture frame rate;
     * null when the video has neither.
     */
    public String extractMetadata(String key) {
        // In this stub, any key other than the frame rate gives null. The
        // FFmpegMediaMetadataRetriever library instead also answers its other metadata keys, such
        // as the duration, from the file.
        if (!METADATA_KEY_FRAMERATE.equals(key)) {
            return null;
        }
        String frameCount = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT);
        String durationMs = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        if (frameCount != null && durationMs != null && Long.parseLong(durationMs) > 0) {
            return Double.toString(Long.parseLong(frameCount) * 1000.0 / Long.parseLong(durationMs));
        }
        return retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CAPTURE_FRAMERATE);
    }

    public Bitmap getFrameAtTime(long timeUs, int option) {
        return retriever.getFrameAtTime(timeUs, option);
    }

    public void release() {
        try {
            retriever.release();
        } catch (IOException e) {
            // Nothing is left to free.
        }
    }
}
