package app.quanolin;

import java.util.ArrayList;
import java.util.List;

/** The upgrade-dialog listeners that chose the ad without an ad to show. */
public final class UpgradeListeners {
    private static final List<DialogUtils.UpgradeListener> listeners = new ArrayList<>();

    private UpgradeListeners() {
    }

    public static void register(DialogUtils.UpgradeListener listener) {
        listeners.add(listener);
    }
}
