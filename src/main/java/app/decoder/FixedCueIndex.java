package app.decoder;

import java.util.Collections;
import java.util.List;

import cues.CueIndex;

import util.Checks;

/**
 * A single event at time 0: the same cue list applies from 0 onward, and nothing before it.
 */
final class FixedCueIndex implements CueIndex {

    private final List cues;

    public FixedCueIndex(List cues) {
        this.cues = cues;
    }

    @Override
    public int getNextEventIndex(long timeUs) {
        // Times before 0 point at event 0; from 0 on there is no later event, so -1.
        return timeUs < 0 ? 0 : -1;
    }

    @Override
    public long getEventTime(int index) {
        Checks.checkArgument(index == 0);
        return 0L;
    }

    @Override
    public List getCues(long timeUs) {
        return timeUs >= 0 ? cues : Collections.emptyList();
    }

    @Override
    public int getEventCount() {
        return 1;
    }
}
