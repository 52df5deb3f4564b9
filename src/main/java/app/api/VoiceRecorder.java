/*
 * Records short voice clips into the app cache. start discards any earlier clip and begins a new
 * file, and stop ends recording and returns the file only if it is usable. The two calls share the
 * recorder, output file and start time, and a non-null recorder means a recording is running.
 */
package app.api;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Build;

import java.io.File;
import java.io.IOException;

public final class VoiceRecorder {
    public final Context context;
    public File outputFile;
    public MediaRecorder recorder;
    public long startTime;

    public VoiceRecorder(Context context) {
        this.context = context;
    }

    public final void start() throws IOException {
        // Stopping first means a clip that was never collected through stop is deleted rather than
        // left in the cache.
        File previous = this.stop();
        if (previous != null) {
            previous.delete();
        }
        this.outputFile = null;
        Context context = this.context;
        File cacheDir = context.getCacheDir();
        // The name includes the current millisecond time, so clips started at different
        // milliseconds get distinct files.
        String name = "voice-" + System.currentTimeMillis() + ".m4a";
        File file = new File(cacheDir, name);
        MediaRecorder mediaRecorder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            mediaRecorder = RecorderFactory.createRecorder(context);
        } else {
            mediaRecorder = new MediaRecorder();
        }
        // Voice recognition source, MPEG-4 container, AAC mono at 16 kHz
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.VOICE_RECOGNITION);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mediaRecorder.setAudioChannels(1);
        mediaRecorder.setAudioSamplingRate(16000);
        mediaRecorder.setAudioEncodingBitRate(32000);
        // Recording ends by itself after 120000 ms, which is two minutes, and it is encoded at
        // 32000 bits per second.
        mediaRecorder.setMaxDuration(120000);
        mediaRecorder.setOutputFile(file.getAbsolutePath());
        // MediaRecorder needs this order: source, then format, then encoder settings and output
        // file, and prepare before start. The fields are set only after start returns, so a
        // recorder that fails to prepare or start is released here instead of by stop.
        try {
            mediaRecorder.prepare();
            mediaRecorder.start();
        } catch (IOException | RuntimeException e) {
            mediaRecorder.release();
            throw e;
        }
        this.recorder = mediaRecorder;
        this.outputFile = file;
        this.startTime = System.currentTimeMillis();
    }

    public final File stop() {
        MediaRecorder mediaRecorder = this.recorder;
        if (mediaRecorder == null) {
            return null;
        }
        // Clearing the field first makes any later stop return null straight away.
        this.recorder = null;
        boolean stopped = false;
        try {
            // MediaRecorder.stop throws a RuntimeException when no valid data was captured, such
            // as right after start. The catch leaves stopped false, so the file is discarded.
            mediaRecorder.stop();
            stopped = true;
        }
        catch (Exception e) {}
        mediaRecorder.release();
        File file = this.outputFile;
        // Only a cleanly stopped recording of sufficient size and duration is kept
        if (stopped && file != null && file.length() >= 1000L && System.currentTimeMillis() - this.startTime >= 700L) {
            return file;
        }
        // For example, a clip stopped 500 ms after start, or one smaller than 1000 bytes, is
        // deleted and null is returned.
        if (file != null) {
            file.delete();
        }
        this.outputFile = null;
        return null;
    }
}
