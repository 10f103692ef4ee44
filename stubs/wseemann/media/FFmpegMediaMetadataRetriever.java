/*
 * Stand-in for wseemann.media.FFmpegMediaMetadataRetriever, written for this project: no registry
 * serves a build of that library that loads on the JVM. It has only the members VideoUtil calls and
 * hands the work on to android.media.MediaMetadataRetriever.
 */
package wseemann.media;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

public class FFmpegMediaMetadataRetriever {
    /** Frames per second, as a whole number. */
    public static final String METADATA_KEY_FRAMERATE = "framerate";
    public static final int OPTION_CLOSEST = MediaMetadataRetriever.OPTION_CLOSEST;

    private final MediaMetadataRetriever retriever = new MediaMetadataRetriever();

    public void setDataSource(String path) {
        retriever.setDataSource(path);
    }

    /**
     * The frame rate is the video's frame count over its duration, else its capture frame rate,
     * rounded; null when the video has neither.
     */
    public String extractMetadata(String key) {
        if (!METADATA_KEY_FRAMERATE.equals(key)) {
            return null;
        }
        String frameCount = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT);
        String durationMs = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        if (frameCount != null && durationMs != null && Long.parseLong(durationMs) > 0) {
            return Long.toString(Math.round(Long.parseLong(frameCount) * 1000.0 / Long.parseLong(durationMs)));
        }
        String captureRate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CAPTURE_FRAMERATE);
        return captureRate == null ? null : Long.toString(Math.round(Double.parseDouble(captureRate)));
    }

    public Bitmap getFrameAtTime(long timeUs, int option) {
        return retriever.getFrameAtTime(timeUs, option);
    }
}
