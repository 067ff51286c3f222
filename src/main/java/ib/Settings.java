/*
 * Stores up to ten integer settings indexed by ids 0–9, with a bitmask that records which ids were
 * set, so an unset id is distinct from a stored zero. The getters for specific ids fall back to
 * defaults when their bit is clear, and merge copies only the ids that are set in the other
 * instance.
 */
package ib;

public final class Settings {
    public static final Settings.Companion COMPANION = new Settings.Companion();
    private final int[] values = new int[10];
    private int bits;

    public final int get(int id) {
        return this.values[id];
    }

    public final int getMaxConcurrentStreams() {
        return (this.bits & 16) != 0 ? this.values[4] : Integer.MAX_VALUE;
    }

    public final int getInitialWindowSize() {
        // 128 is 1 << 7. After set(7, 32768) this returns 32768, and an untouched instance returns
        // 65535.
        return (this.bits & 128) != 0 ? this.values[7] : 65535;
    }

    public final int getHeaderTableSize() {
        return (this.bits & 2) != 0 ? this.values[1] : -1;
    }

    public final int getMaxFrameSize(int defaultValue) {
        return (this.bits & 32) != 0 ? this.values[5] : defaultValue;
    }

    public final boolean isSet(int id) {
        return (1 << id & this.bits) != 0;
    }

    public final void merge(Settings other) {
        for(int id = 0; id < 10; id++) {
            if (other.isSet(id)) {
                this.set(id, other.get(id));
            }
        }

    }

    public final Settings set(int id, int value) {
        // Ids outside 0–9 are ignored without error, and this still returns the instance so calls
        // can be chained.
        if (id >= 0 && id < this.values.length) {
            this.bits |= 1 << id;
            this.values[id] = value;
        }

        return this;
    }

    public final int size() {
        return Integer.bitCount(this.bits);
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
