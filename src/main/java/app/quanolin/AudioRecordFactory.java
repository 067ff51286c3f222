/*
 * Returns a new, unconfigured AudioRecord.Builder on every create call.
 */
package app.quanolin;

import android.media.AudioRecord;

public abstract class AudioRecordFactory {

    public static AudioRecord.Builder create() {

        return new AudioRecord.Builder();
    }
}
