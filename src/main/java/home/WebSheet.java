/*
 * Shows a title and a WebView page in a bottom sheet. url and title are plain public fields read
 * only in onCreateView, so they must be set before the view is built. They are not kept in the
 * fragment's arguments.
 */
package home;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import in.callelin.quanolin.R;

/**
 * Bottom sheet that shows the page at url under title. The caller sets both before showing it.
 */
public class WebSheet extends BottomSheetDialogFragment {

    public String url;
    public String title;

    public static WebSheet newInstance() {
        return new WebSheet();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sheet_web, container, false);
        ((TextView) view.findViewById(R.id.titleText)).setText(title);
        WebView webView = view.findViewById(R.id.webView);
        // Links open inside the sheet rather than in a browser.
        webView.setWebViewClient(new WebViewClient());
        // The page starts loading as soon as the view is created.
        webView.loadUrl(url);
        return view;
    }
}
