package org.galrinor.apps.dclmlive;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The webcast's WebView; VideoEnabledWebChromeClient shows its full-screen video.
 */
public class VideoEnabledWebView extends WebView {

    public VideoEnabledWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
