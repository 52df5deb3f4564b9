/*
 * Creates a MediaRecorder with the context-taking constructor, which VoiceRecorder calls only on
 * API 31 and above.
 */
package app.api;

import android.content.Context;
import android.media.MediaRecorder;

public abstract class RecorderFactory {
    public static MediaRecorder createRecorder(Context context) {
        return new MediaRecorder(context);
    }
}
