/*
 * Shows a web page in a WebView that can go fullscreen for video, with fading back/forward
 * buttons, an offline placeholder page, file downloads through the system download manager, and
 * microphone recording split into parts. onCreateView wires the views, timers, web clients and
 * listeners, then loads either getCurrentUrl() or the offline page. MyBrowser and
 * InternetConnectionReceiver switch between those two pages through the shared isConnected flag.
 * Each finished remote page is saved in shared preferences under DCLM_LAST_URL and read back by
 * getCurrentUrl(), unless an argument URL was given. While onRecordAction has a recording running,
 * a shared-preference flag makes MyBrowser refuse navigation.
 */
package org.galrinor.apps.dclmlive;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Fragment;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaRecorder;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.core.app.NotificationCompat;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;

public class LoadViewFragment extends Fragment {

    /**
     * Holds this fragment; assigned at the end of onCreateView and handed to putFragment in
     * onSaveInstanceState.
     */
    private Fragment fragment;
    private ProgressBar progBar;
    private VideoEnabledWebView loadweb;
    /**
     * Host activity, used for the fade animations, the final back press, optInOut and its support
     * fragment manager.
     */
    GrandActivity ga;
    private VideoEnabledWebChromeClient webChromeClient;
    private ClassUtils cls;
    private ImageView lBut, rBut;
    /**
     * lbutCnter hides the navigation buttons when its 7 s run out; loaderCnter hides the progress
     * bar after 20 s if it is still showing.
     */
    private CountDownTimer lbutCnter, loaderCnter;
    /**
     * True only when newInstance was given a non-empty URL; getCurrentUrl then always returns that
     * URL instead of the saved one.
     */
    private boolean isUrlSet = false;
    /**
     * Set once a part has been stopped by any menu item other than Start or Resume; Resume starts
     * a new part only while this is true.
     */
    private boolean isPaused = false;
    private String url = "https://webcast.dclm.org";
    private IntentFilter filter;
    private InternetConnectionReceiver intRecv;
    /**
     * Whether the last check found a network. noIntPage clears it, and the receiver reloads only
     * on a false-to-true change.
     */
    boolean isConnected = false;
    /**
     * Paths of the recorded parts in recording order. Being static, the list is shared by every
     * instance of this fragment and outlives any one of them; Stop clears it.
     */
    private static ArrayList<String> fnArrList = new ArrayList<String>();
    private AlphaAnimation butClicAnim = new AlphaAnimation(1.0f, 0.3f);
    /**
     * Set by the timers' ticks and cleared when the 7 s button timer finishes; touches re-show the
     * buttons only while it is false.
     */
    private boolean isRunning = false;
    /**
     * Name and size label of the pending download, shared between the download listener, its
     * dialogs and RunUriSizeAsynTask.
     */
    String dFile, fileSize = "";
    /**
     * Recorder for the part being written, or null when no part is open.
     */
    private MediaRecorder recorder;


    /**
     * The URL travels in the arguments bundle so it survives re-creation; onCreateView reads it
     * back under the key "cUrl".
     */
    public static LoadViewFragment newInstance(String cUrl) {
        LoadViewFragment gd = new LoadViewFragment();
        Bundle args = new Bundle();
        args.putString("cUrl", cUrl);
        gd.setArguments(args);
        return gd;
    }

    /**
     * Fragments need a public no-argument constructor so the framework can re-create them;
     * newInstance is the way to pass a URL.
     */
    public LoadViewFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_grand, container,
                false);
        Fabric.with(getActivity(), new Crashlytics());
        // cls must exist before anything below uses it for network checks, preferences, file paths
        // or messages.
        cls = new ClassUtils(getActivity());
        ga = (GrandActivity) getActivity();

        lBut = view.findViewById(R.id.lbut);
        lBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lBut.startAnimation(butClicAnim);
                // The button acts only when the chrome client does not consume the press. It then
                // follows the same order as the back key: web history, then the fragment back
                // stack, then the activity.
                if (!webChromeClient.onBackPressed()) {
                    if (loadweb.canGoBack()) {
                        loadweb.goBack();
                        return;
                    } else if (getFragmentManager().getBackStackEntryCount() > 1) {
                        // The early returns keep ga.onBackPressed() from also running after the
                        // page has gone back or a fragment has been popped.
                        getFragmentManager().popBackStackImmediate();
                        return;
                    }
                    ga.onBackPressed();
                }
            }
        });

        rBut = view.findViewById(R.id.rbut);
        rBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rBut.startAnimation(butClicAnim);
                // With no forward history, a tap only plays the fade animation.
                if (loadweb.canGoForward()) {
                    loadweb.goForward();
                }
            }
        });
        // Started at once, so buttons shown by shBack fade out 7 s after the view is built, or 7 s
        // after the latest restart in shBack. The 1 s ticks keep isRunning true in the meantime.
        lbutCnter = new CountDownTimer(7 * 1000, 1 * 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                isRunning = true;
            }

            @Override
            public void onFinish() {
                hidBack();
                isRunning = false;
            }
        }.start();
        loaderCnter = new CountDownTimer(20 * 1000, 1 * 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                isRunning = true;
            }

            @Override
            public void onFinish() {
                if (progBar.isShown()) {
                    progBar.setVisibility(View.GONE);
                }
            }
        };
        // CONNECTIVITY_CHANGE broadcasts go to intRecv. It is registered in onResume and, while
        // resumed, noIntPage, and unregistered in onPause. Unregistering a receiver that is not
        // registered throws, and the catches only log it.
        filter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        intRecv = new InternetConnectionReceiver();

        // The bar stays hidden until onPageStarted shows it for a remote page.
        progBar = view.findViewById(R.id.prDial);
        progBar.setVisibility(View.GONE);
        loadweb = view.findViewById(R.id.loadWebView);
        View nonVideoLayout = view.findViewById(R.id.nonVideoLayout);
        ViewGroup videolayout = view
                .findViewById(R.id.videoLayout);
        // The client receives both the normal and the video layouts so it can swap between them
        // for fullscreen video. Page progress, from 0 to 100, is fed straight into the bar.
        webChromeClient = new VideoEnabledWebChromeClient(getActivity(),
                nonVideoLayout, videolayout, null, loadweb) {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                progBar.setProgress(progress);
            }
        };
        webChromeClient
                .setOnToggledFullscreen(new VideoEnabledWebChromeClient.ToggledFullscreenCallback() {
                    @Override
                    public void toggledFullscreen(boolean fullscreen) {
                        // Entering fullscreen sets the fullscreen and keep-screen-on window flags.
                        // Leaving clears both by AND-ing with their complement, so other window
                        // flags are kept.
                        if (fullscreen) {
                            WindowManager.LayoutParams attrs = getActivity()
                                    .getWindow().getAttributes();
                            attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                            attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                            getActivity().getWindow().setAttributes(
                                    attrs);
                        } else {
                            WindowManager.LayoutParams attrs = getActivity()
                                    .getWindow().getAttributes();
                            attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                            attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                            getActivity().getWindow().setAttributes(
                                    attrs);
                        }

                    }
                });
        loadweb.setWebChromeClient(webChromeClient);
        loadweb.setWebViewClient(new MyBrowser());

        WebSettings webSettings = loadweb.getSettings();
        // JavaScript and DOM storage let the site's scripts run; wide viewport with overview mode
        // fits the page to the screen width; pinch zoom works without the on-screen zoom controls.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setSupportZoom(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        // API 21 and above allow mixed HTTP/HTTPS content in compatibility mode and use a hardware
        // layer, API 19–20 use a hardware layer, and older versions fall back to a software layer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(
                    WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            loadweb.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            loadweb.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            loadweb.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        loadweb.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(final String url, String userAgent,
                                        String contentDisposition, final String mimeType,
                                        final long contentLength) {
                // The name is guessed from the URL, Content-Disposition and MIME type, then
                // cleaned by cls. The size label goes through BytesFormatter; for example,
                // 2,621,440 bytes gives "(Size: 2.50MB)".
                final Uri uri = Uri.parse(url);
                final String filename = cls
                        .cleanUpUrl(URLUtil.guessFileName(url,
                                contentDisposition, mimeType));
                dFile = filename;
                fileSize = "(Size: " + BytesFormatter(contentLength) + ")";
                new AlertDialog.Builder(getActivity()).setTitle("Download File")
                        .setMessage(filename + "    " + fileSize)
                        .setIcon(R.drawable.ic_launcher)
                        .setNeutralButton("Cancel", null)
                        .setPositiveButton("Download",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            DialogInterface dialog, int which) {
                                        // Existence is checked in cls.getRootDir(); if a file with
                                        // that name is already there, a second dialog asks before
                                        // downloading again.
                                        File nFle = new File(
                                                cls.getRootDir(), filename);
                                        if (nFle.exists()) {
                                            new AlertDialog.Builder(
                                                    getActivity())
                                                    .setTitle(
                                                            "File Already Exist")
                                                    .setMessage(dFile)
                                                    .setIcon(
                                                            R.drawable.ic_launcher)
                                                    .setNeutralButton(
                                                            "Cancel",
                                                            null)
                                                    .setPositiveButton(
                                                            "Download Again",
                                                            new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(
                                                                        DialogInterface dialog,
                                                                        int which) {
                                                                    downloadFile(
                                                                            uri,
                                                                            dFile);
                                                                }
                                                            }).create()
                                                    .show();
                                        } else {
                                            downloadFile(uri, dFile);
                                        }
                                    }
                                }).create().show();
            }
        });
        loadweb.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // The back key's press is consumed in every branch, so the activity never handles
                // it directly, and its release, untracked, does nothing there. The order is web
                // history first, then the fragment back stack, then the activity.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (loadweb.canGoBack()) {
                        loadweb.goBack();
                        return true;
                    }
                    if (getFragmentManager().getBackStackEntryCount() > 1) {
                        getFragmentManager().popBackStackImmediate();
                        return true;
                    } else {
                        ga.onBackPressed();
                        return true;
                    }
                }
                return false;
            }
        });
        // A long press calls the host's optInOut and returns true, so the WebView's own long-press
        // handling does not run.
        loadweb.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                ((GrandActivity) getActivity()).optInOut();
                return true;
            }
        });
        // If the arguments or the key are missing, getString yields null and equals throws; the
        // catch then keeps the default url with isUrlSet false. An empty string does the same
        // without throwing.
        try {
            if (!getArguments().getString("cUrl").equals("")) {
                url = getArguments().getString("cUrl");
                isUrlSet = true;
            }
        } catch (Exception e) {
        }

        // A finger-down re-shows the buttons unless the hide timer is already running. Every
        // branch returns false, so the WebView still receives the touch for scrolling and taps.
        loadweb.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        if (!isRunning) shBack();
                        return false;
                    case MotionEvent.ACTION_MOVE:
                        return false;
                }
                return false;
            }
        });

        fragment = this;

        // The initial load depends on the network: with one, the current URL loads and isConnected
        // is set; without one, the offline page loads and the receiver later replaces it.
        if (cls.isNetworkAvailable()) {
            loadweb.loadUrl(getCurrentUrl());
            isConnected = true;
        } else {
            noIntPage();
        }

        return view;
    }

    /**
     * Each button is shown only if its direction has history. Calling start() on the running timer
     * restarts it, so hiding happens 7 s after the latest touch.
     */
    private void shBack() {
        if (loadweb.canGoForward()) {
            rBut.startAnimation(ga.FadeIn());
            rBut.setVisibility(View.VISIBLE);
        }
        if (loadweb.canGoBack()) {
            lBut.startAnimation(ga.FadeIn());
            lBut.setVisibility(View.VISIBLE);
        }
        lbutCnter.start();
    }

    /**
     * Only buttons that are visible get the fade-out, so a hidden button is not animated again.
     */
    private void hidBack() {
        if (rBut.isShown()) {
            rBut.startAnimation(ga.FadeOut());
            rBut.setVisibility(View.GONE);
        }
        if (lBut.isShown()) {
            lBut.startAnimation(ga.FadeOut());
            lBut.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance keeps fields such as recorder and isPaused across configuration
        // changes, while onCreateView still runs again for the new view.
        setRetainInstance(true);
    }

    @Override
    public void onPause() {
        try {
            getActivity().unregisterReceiver(intRecv);
        } catch (Exception ex) {
            ClassUtils.showLogger(ex);
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        try {
            getActivity().registerReceiver(intRecv, filter);
        } catch (Exception ex) {
            ClassUtils.showLogger(ex);
        }
        super.onResume();
    }

    private void noIntPage() {
        StringBuilder bldr = new StringBuilder();
        bldr.append("<html><head>");
        bldr.append("<link rel='stylesheet' type='text/css' href='css/style.css' />");
        bldr.append("</head><body><center>");
        bldr.append("<p style='width:100%; text-decoration:blink;'>No Internet Connection. Kindly Check Your Data Service</p>");
        bldr.append("<p><img src='dlbc.png' /></p>");
        bldr.append("</center></body></html>");
        loadweb.loadDataWithBaseURL("file:///android_asset/", bldr.toString(),
                "text/html", "UTF-8", "about:blank");
        isConnected = false;
        try {
            // While paused the receiver stays off; onResume registers it again.
            if (isResumed()) getActivity().registerReceiver(intRecv, filter);
        } catch (Exception ex) {
            ClassUtils.showLogger(ex);
        }
    }

    /**
     * Keeps all navigation inside this WebView and drives the progress bar, screen-on state and
     * saved last URL.
     */
    private class MyBrowser extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.contains("rtsp://wowza")) {
                return true;
            } else {
                //disable page change till recording is completed
                if (cls.getSharedPref().getBoolean("_DCLM_REC_", false)) {
                    cls.alertMsg(getActivity(), "Message Recording Is Active. Stop Recording To Visit Other Pages");
                    loadweb.stopLoading();
                    return true;
                }else{
                    // For player pages ending in "player=video" or "player=audio", about:blank is
                    // requested before the target. Every allowed link is loaded here and true is
                    // returned, so the WebView never opens an outside app.
                    if(url.endsWith("player=video") | url.endsWith("player=audio")){
                        view.loadUrl("about:blank");
                    }
                    view.loadUrl(url);
                    return true;
                }
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            // Any reported load error replaces the page with the offline page. While the screen is
            // resumed, that also re-registers the connectivity receiver.
            super.onReceivedError(view, errorCode, description, failingUrl);
            noIntPage();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Progress and screen-on apply only to remote pages: asset pages, about:blank and rtsp
            // links are left out.
            if (!url.contains("file:///android_asset/")) {
                if (!url.equalsIgnoreCase("about:blank") && !url.contains("rtsp://wowza")) {
                    progBar.setProgress(0);
                    progBar.setVisibility(View.VISIBLE);
                    cls.screenOn(getActivity());
                }
            }
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // The last URL is saved for every page except asset and rtsp ones, so the next start
            // reopens it through getCurrentUrl().
            if (!url.contains("file:///android_asset/")) {
                if (!url.contains("rtsp://wowza")) {
                    cls.saveStrSharedPref("DCLM_LAST_URL", url);
                }
            }
            progBar.setVisibility(View.GONE);
            // Runs for every finished page, including the offline one and those that onPageStarted
            // leaves out, so the bar is hidden and the screen-on flag cleared after each.
            cls.screenOff(getActivity());
            super.onPageFinished(view, url);
        }
    }

    /**
     * The main screen's recording menu: Record and Resume start a new part in the DCLM_Live folder,
     * Pause ends the part, and Stop ends the recording and offers to save the part, or to merge
     * the parts and save them.
     */
    public void onRecordAction(int itemId) {
        try {
            // While a part is recording, any item other than Start or Resume finishes it and sets
            // isPaused, so Pause and Stop both close the current part first.
            if (recorder != null && itemId != R.id.recStart && itemId != R.id.recResume) {
                recorder.stop();
                recorder.release();
                recorder = null;
                isPaused = true;
            }
            // Stop with at least one part clears the recording flag and passes the first path as
            // fName. A single part goes to the save dialog; several parts go to the merge dialog
            // as a copy of the list, which stays intact when fnArrList is cleared right after.
            // Stop with no parts only closes the recorder.
            if (itemId == R.id.recStop && !fnArrList.isEmpty()) {
                isPaused = false;
                cls.saveBoolSharedPref("_DCLM_REC_", false);
                Bundle args = new Bundle();
                args.putString("fName", fnArrList.get(0));
                if (fnArrList.size() == 1) {
                    SaveRecordedFileDialog save = new SaveRecordedFileDialog();
                    save.setArguments(args);
                    save.show(getFragmentManager(), "save");
                } else {
                    args.putStringArrayList("fnList", new ArrayList<String>(fnArrList));
                    SaveRecordedFileDialogMerge merge = new SaveRecordedFileDialogMerge();
                    merge.setArguments(args);
                    merge.show(ga.getSupportFragmentManager(), "merge");
                }
                fnArrList.clear();
            } else if (recorder == null && (itemId == R.id.recStart || (itemId == R.id.recResume && isPaused))) {
                // The name joins the clock time and the part's index; for example, the third part
                // at time 1000 is "part_1000_2.mp3". The audio is AAC in ADTS framing from the
                // microphone.
                File part = new File(cls.getRootDir(),
                        "part_" + System.currentTimeMillis() + "_" + fnArrList.size() + ".mp3");
                recorder = new MediaRecorder();
                recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                recorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                recorder.setOutputFile(part.getPath());
                // prepare() must come before start(). The path is added and the recording flag set
                // only after both succeed, because any exception jumps to the catch first.
                recorder.prepare();
                recorder.start();
                fnArrList.add(part.getPath());
                isPaused = false;
                cls.saveBoolSharedPref("_DCLM_REC_", true);
            }
        } catch (Exception ex) {
            ClassUtils.showLogger(ex);
        }
    }

    /**
     * An argument URL always wins. Otherwise the saved last URL is used, or the default url when
     * none is saved. With no argument and an empty preference, the result is the default url; with
     * a saved URL, it is that URL.
     */
    public String getCurrentUrl() {
        String curUrl = cls.getSharedPref()
                .getString("DCLM_LAST_URL", "");
        if ("".equals(curUrl)) {
            if (!isUrlSet) {
                curUrl = LoadViewFragment.this.url;
            }
        }
        if (isUrlSet) {
            curUrl = LoadViewFragment.this.url;
        }
        return curUrl;
    }

    /**
     * Clears the WebView cache, including disk files, plays a click and destroys the WebView.
     * Exceptions are only logged, so super.onDestroy() still runs.
     */
    @Override
    public void onDestroy() {
        try {
            loadweb.clearCache(true);
            loadweb.playSoundEffect(SoundEffectConstants.CLICK);
            loadweb.destroy();
        } catch (Exception ex) {
            ClassUtils.showLogger(ex);
        }
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        try {
            // Stores the part list under "fnArr" and the pause flag under "ispaused", along with a
            // reference to this fragment.
            outState.putStringArrayList("fnArr", fnArrList);
            outState.putBoolean("ispaused", isPaused);
            getActivity().getFragmentManager().putFragment(outState, "savedFrag", fragment);
            super.onSaveInstanceState(outState);
        } catch (Exception ex) {
            cls.showLog(ex);
        }
    }

    private class InternetConnectionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast that finds a network after none reloads getCurrentUrl(). This is how the
            // offline page gets replaced once the connection returns, while the sticky broadcast
            // handed over at each resume leaves a loaded page alone.
            if (cls.isNetworkAvailable()) {
                if (!isConnected) loadweb.loadUrl(getCurrentUrl());
                isConnected = true;
            } else {
                // Losing the network only clears the flag; the page stays until a load error swaps
                // in the offline page.
                isConnected = false;
            }
        }
    }

    /**
     * Posts a notification with the default sound, a 50 ms vibration and a red light blinking 3 s
     * on and 3 s off. It uses id 0, as do the other two notify methods, so each one replaces the
     * previous.
     */
    private void sendNotify(String title, String txt) {
        long when = System.currentTimeMillis();
        NotificationManager nm = (NotificationManager) getActivity()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Uri ring = RingtoneManager
                .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(getActivity())
                        .setAutoCancel(true)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle(title)
                        .setContentText(txt)
                        .setVibrate(new long[]{0, 50})
                        .setLights(Color.RED, 3000, 3000)
                        .setSound(ring)
                        .setTicker("DCLM Live Broadcast")
                        .setWhen(when);

        nm.notify(0, mBuilder.build());

    }

    /**
     * Tapping opens OpenFileActivity with the path, the name under "ftype" and fOpen set. Request
     * code 0 with FLAG_UPDATE_CURRENT means the pending intent carries the extras of the latest
     * call.
     */
    private void sendNotifyCompleted(String fPath, String fName, String txt) {
        PendingIntent resultPendingIntent;
        long when = System.currentTimeMillis();
        NotificationManager nm = (NotificationManager) getActivity()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Intent resultIntent = new Intent(getActivity(),
                OpenFileActivity.class);
        resultIntent.putExtra("fpath", fPath);
        resultIntent.putExtra("ftype", fName);
        resultIntent.putExtra("fOpen", true);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        resultPendingIntent = PendingIntent.getActivity(getActivity(), 0,
                resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Uri ring = RingtoneManager
                .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(getActivity())
                        .setAutoCancel(true)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle("Download Completed")
                        .setContentText("Click to view /DCLM_Live/")
                        .setContentIntent(resultPendingIntent)
                        .setSound(ring)
                        .setSound(RingtoneManager
                                .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                        .setVibrate(new long[]{0, 50})
                        .setLights(Color.RED, 3000, 3000)
                        .setTicker("Download Completed")
                        .setWhen(when);
        nm.notify(0, mBuilder.build());

    }

    /**
     * The bar is indeterminate, so prog does not set a visible position. Tapping opens
     * OpenFileActivity with the task id and actCancel set.
     */
    private void sendNotify(int taskId, String fPath, String txt, String title, int prog) {
        NotificationManager nm = (NotificationManager) getActivity()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        PendingIntent resultPendingIntent;
        Intent resultIntent = new Intent(getActivity(),
                OpenFileActivity.class);
        resultIntent.putExtra("fpath", fPath);
        resultIntent.putExtra("ftaskID", taskId);
        resultIntent.putExtra("actCancel", true);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        resultPendingIntent = PendingIntent.getActivity(getActivity(), 0,
                resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(getActivity())
                        .setAutoCancel(true)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle(title)
                        .setContentText(txt)
                        .setContentIntent(resultPendingIntent)
                        .setProgress(100, prog, true);
        nm.notify(0, mBuilder.build());
    }

    /**
     * Hands the download to the system DownloadManager, targeting the named public external
     * folder, with media scanning, Wi-Fi or mobile data, and a notification that stays after
     * completion. A rejected request is only logged, and then no snackbar appears.
     */
    @SuppressWarnings("deprecation")
    private void downloadFile(Uri uri, String filename) {
        ClassUtils.showLogger("downloadFile(): Got here\t\t" + filename);
        try {
            DownloadManager.Request request = new DownloadManager.Request(uri);
            request.setDestinationInExternalPublicDir("/DCLM_Live", filename);
            request.setTitle("Downloading " + filename);
            request.allowScanningByMediaScanner();
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI
                    | DownloadManager.Request.NETWORK_MOBILE);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            ((DownloadManager) getActivity().getSystemService(
                    Context.DOWNLOAD_SERVICE)).enqueue(request);
            cls.showSnack("Downloading file..." + filename,
                    loadweb);
        } catch (Exception ex) {
            ClassUtils.showLogger(ex);
        }
    }

    /**
     * Shows a blocking progress dialog, reads the remote content length off the main thread, then
     * builds a file name and asks whether to download.
     */
    private class RunUriSizeAsynTask extends AsyncTask<String, Void, String> {
        private String uri = "";
        private ProgressDialog prDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            prDialog = ProgressDialog.show(getActivity(), "Processing ",
                    "please wait...");
        }

        @Override
        protected String doInBackground(String... params) {
            int fSize = 0;
            String fSizeStr = "";
            try {
                uri = params[0];
                URL url = new URL(uri);
                URLConnection urlcon = url.openConnection();
                // getContentLength() gives -1 when the server sends no length, which formats as
                // "(Size: -1 Bytes)". An IOException leaves the label empty.
                fSize = urlcon.getContentLength();
                fSizeStr = "(Size: " + BytesFormatter(fSize) + ")";
            } catch (IOException ex) {
                fSizeStr = "";
                ClassUtils.showLogger(ex);
            }
            return fSizeStr;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            fileSize = result;
            String filename = cls.cleanUpUrl(uri);
            // The name keeps the text after the first underscore, unless the underscore is at
            // index 0; for example, "abc_song.mp3" becomes "song.mp3".
            int dPos = filename.indexOf('_');
            if (dPos > 0) {
                dFile = filename.substring(dPos + 1);
            } else {
                dFile = filename.substring(url.lastIndexOf("%2F") + 3);
            }
            // Any remaining path is cut to its last segment; for example, "a/b/c.mp3" becomes
            // "c.mp3".
            if (dFile.indexOf("/") != -1) {
                dFile = dFile.substring(dFile
                        .lastIndexOf("/") + 1);
            }
            new AlertDialog.Builder(getActivity())
                    .setTitle("Download File")
                    .setMessage(dFile + "    " + fileSize)
                    .setIcon(R.drawable.ic_launcher)
                    .setNeutralButton("Cancel", null)
                    .setPositiveButton("Download",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                    File nFle = new File(cls.getRootDir(), dFile);
                                    if (nFle.exists()) {
                                        new AlertDialog.Builder(getActivity())
                                                .setTitle("File Already Exist")
                                                .setMessage(dFile)
                                                .setIcon(R.drawable.ic_launcher)
                                                .setNeutralButton("Cancel", null)
                                                .setPositiveButton("Download Again", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {

                                                    }
                                                })
                                                .create().show();
                                    }
                                }
                            }).create()
                    .show();
            // The progress dialog is dismissed only after the confirmation dialog is shown.
            prDialog.dismiss();
        }
    }

    /**
     * Uses 1024-based steps with the UK locale, so the decimal mark is always a dot. For example,
     * 500 gives "500 Bytes", 1536 gives "1.500000 KB" (default six decimals), 2,621,440 gives
     * "2.50MB" and 1,610,612,736 gives "1.50GB". The int product 1024 × 1024 × 1024 still fits in
     * an int.
     */
    public String BytesFormatter(long bytes) {
        String size;
        if (bytes < 1024) {
            size = String.format(Locale.UK, "%d Bytes", bytes);
        } else if (bytes < 1024 * 1024) {
            size = String.format(Locale.UK, "%f KB",
                    bytes / 1024.0);
        } else if (bytes < 1024 * 1024 * 1024) {
            size = String.format(Locale.UK, "%.2fMB", bytes / (double) (1024 * 1024));
        } else {
            size = String.format(Locale.UK,
                    "%.2fGB",
                    bytes / (double) (1024 * 1024 * 1024));
        }
        return size;
    }

}
