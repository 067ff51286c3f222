/*
 * Builds its whole page in code as one centred TextView showing the cloud string, with no layout
 * file and no state.
 */
package in.callelin.quanolin;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * Leaf_main's first tab. Nothing of the old Cloud tab is left but its name and title, so the page
 * shows that title.
 */
public class CloudFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflater's context carries the host's theme, so the text is styled like the rest of
        // the screen.
        TextView title = new TextView(inflater.getContext());
        title.setGravity(Gravity.CENTER);
        title.setText(R.string.cloud);
        return title;
    }
}
