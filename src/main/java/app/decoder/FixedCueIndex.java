/*
 * A Subtitle with one event at time 0: the given cue list applies from 0 onward, and nothing
 * applies before it. The next-event index is 0 for negative times and -1 otherwise, and index 0 is
 * the only valid event.
 */
package app.decoder;

import java.util.Collections;
import java.util.List;

import com.google.android.exoplayer2.text.Subtitle;

import com.google.android.exoplayer2.util.Assertions;

final class FixedCueIndex implements Subtitle {

    private final List cues;

    public FixedCueIndex(List cues) {
        this.cues = cues;
    }

    @Override
    public int getNextEventTimeIndex(long timeUs) {
        return timeUs < 0 ? 0 : -1;
    }

    @Override
    public long getEventTime(int index) {
        Assertions.checkArgument(index == 0);
        return 0L;
    }

    @Override
    public List getCues(long timeUs) {
        return timeUs >= 0 ? cues : Collections.emptyList();
    }

    @Override
    public int getEventTimeCount() {
        return 1;
    }
}
