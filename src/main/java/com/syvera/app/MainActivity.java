/*
 * Wraps one storefront site in a full-screen WebView, with a floating button that opens a
 * catalogue page bundled in the app's assets. Link navigations from the page go through handle,
 * which keeps the site's own pages in the WebView, sends PDF links to savePdf and passes other
 * schemes to outside apps. lastUrl keeps the latest http(s) page start, so that the offline page
 * can call the JavaScript bridge's retry and reload it after a main-frame error. fileCb holds the
 * page's pending file-chooser callback from onShowFileChooser until onActivityResult answers it
 * under request code 7.
 */
package com.syvera.app;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

public class MainActivity extends Activity {
    static final String HOME = "https://storefront.example/";
    static final String HOST = "storefront.example";
    WebView web;

    View catBtn;
    ValueCallback<Uri[]> fileCb;
    /**
     * Starts at HOME, so a retry before any http(s) page has started reloads the home page.
     */
    String lastUrl = HOME;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);

        web = new WebView(this);

        /* --- Floating "Catalogue" button, bottom-right over the WebView. */
        FrameLayout root = new FrameLayout(this);
        root.setFitsSystemWindows(true);                       // respect system bars
        root.setBackgroundColor(0xFF0E1430);
        root.addView(web);

        TextView cat = new TextView(this);
        cat.setText("▦  Catalogue");
        cat.setTextColor(0xFF0E1430);
        cat.setTextSize(14);
        cat.setTypeface(Typeface.DEFAULT_BOLD);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xFFE3C27A);                               // warm champagne
        bg.setCornerRadius(60);
        cat.setBackground(bg);
        cat.setElevation(12);
        // Density turns dp into pixels: at density 2.0 the padding is 36 px across and 20 px down.
        float density = getResources().getDisplayMetrics().density;
        int pxH = (int) (density * 18);
        int pxV = (int) (density * 10);
        cat.setPadding(pxH, pxV, pxH, pxV);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.END | Gravity.BOTTOM);
        // Keeps the button 14 dp from the right edge and 84 dp from the bottom.
        lp.setMargins(0, 0, (int) (density * 14), (int) (density * 84));
        // Loading the asset triggers onPageStarted with a file: URL, which hides this button while
        // the catalogue is shown.
        cat.setOnClickListener(v -> web.loadUrl("file:///android_asset/catalog/index.html"));
        root.addView(cat, lp);
        catBtn = cat;

        setContentView(root);

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setAllowFileAccess(true);
        s.setUserAgentString(s.getUserAgentString() + " storefrontApp/1.0");

        // Page scripts see this object as "Android"; bridge methods run off the UI thread, so the
        // reload is posted to it.
        web.addJavascriptInterface(new Object() {
            @android.webkit.JavascriptInterface
            public void retry() { runOnUiThread(() -> web.loadUrl(lastUrl)); }
        }, "Android");

        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                return handle(r.getUrl());
            }
            @Override public void onPageStarted(WebView v, String url, android.graphics.Bitmap f) {
                // Only http(s) pages are kept, so the file: offline page never becomes the retry
                // target.
                if (url.startsWith("http")) lastUrl = url;
                if (catBtn != null) catBtn.setVisibility(url.startsWith("file:") ? View.GONE : View.VISIBLE);
            }
            @Override public void onReceivedError(WebView v, WebResourceRequest r, WebResourceError e) {
                // Only main-frame failures switch to the offline page; failed images or scripts
                // leave the page as it is.
                if (r.isForMainFrame()) v.loadUrl("file:///android_asset/offline.html");
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb, FileChooserParams p) {
                // A chooser already pending gets null before the new callback replaces it.
                if (fileCb != null) fileCb.onReceiveValue(null);
                fileCb = cb;
                // Returning false tells the WebView that no chooser opened, and fileCb is cleared
                // so onActivityResult ignores a later result.
                try { startActivityForResult(p.createIntent(), 7); return true; }
                catch (Exception e) { fileCb = null; return false; }
            }
        });

        // Deep link on the site's host, or home
        Uri deep = getIntent().getData();
        web.loadUrl((deep != null && HOST.equals(deep.getHost())) ? deep.toString() : HOME);
    }

    /* Downloads the catalogue PDF through Android's DownloadManager into the
       public Downloads folder, with a system notification. */
    void savePdf(Uri u) {
        // getName keeps only the last name part: ".../files/Spring.pdf" saves as "Spring.pdf", and
        // a null segment uses the default name.
        String name = (u.getLastPathSegment() != null) ? new java.io.File(u.getLastPathSegment()).getName() : "Storefront_Catalog.pdf";
        try {
            DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            DownloadManager.Request req = new DownloadManager.Request(u);
            req.setTitle("Storefront Catalogue");
            req.setDescription(name);
            req.setMimeType("application/pdf");
            req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
            dm.enqueue(req);
            Toast.makeText(this, "Downloading catalogue to your Downloads folder…", Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            // Fallback: open it in a PDF viewer
            try { startActivity(new Intent(Intent.ACTION_VIEW, u)); }
            catch (Exception ex) { Toast.makeText(this, "Couldn't download the catalogue", Toast.LENGTH_LONG).show(); }
        }
    }

    /* Routes every outbound link. Returns true if the app handled it itself. */
    boolean handle(Uri u) {
        // A null scheme or host becomes "", so the equals checks below cannot throw.
        String s = u.getScheme() == null ? "" : u.getScheme();
        String host = u.getHost() == null ? "" : u.getHost();
        // local assets always load
        if (s.equals("file")) return false;
        // Site's "Download catalogue" page → open the fullscreen catalogue in our WebView
        if ((host.equals(HOST) || host.equals("www." + HOST)) && "/catalogue/".equals(u.getPath())) {
            // The path must be exactly "/catalogue/"; "/catalogue" without the slash skips this
            // branch.
            web.loadUrl("file:///android_asset/catalog/index.html");
            return true;
        }
        // any direct http(s) PDF link, on any host, is saved via DownloadManager
        if ((s.equals("https") || s.equals("http"))
                && String.valueOf(u.getPath()).endsWith(".pdf")) {
            // This check runs before the same-host rule, so a PDF on the site itself is downloaded
            // rather than shown.
            savePdf(u); return true;
        }
        // keep all other site navigation inside the app
        if ((s.equals("https") || s.equals("http")) && !String.valueOf(u.getPath()).endsWith(".pdf")
                && !String.valueOf(u.getPath()).endsWith(".apk")) {
            // Returning false lets the WebView load the page; http(s) links to other hosts, and
            // .apk paths, go on to the intent below.
            if (host.equals(HOST) || host.equals("www." + HOST)) return false;
        }
        // For example "tel:555" opens the dialer with the number, and "mailto:" or a link to
        // another host goes out as ACTION_VIEW.
        try {
            Intent i;
            if (s.equals("intent")) {
                // intent: links are limited to browsable targets, and the component and selector
                // are cleared, so resolution runs only on action and data.
                i = Intent.parseUri(u.toString(), Intent.URI_INTENT_SCHEME);
                i.addCategory(Intent.CATEGORY_BROWSABLE);
                i.setComponent(null);
                i.setSelector(null);
            }
            else if (s.equals("tel")) i = new Intent(Intent.ACTION_DIAL, u);
            else i = new Intent(Intent.ACTION_VIEW, u);
            startActivity(i);
        } catch (Exception e) {
            // With no app for whatsapp: links, the phone query value is opened on wa.me, or wa.me
            // alone when it is missing.
            if (s.equals("whatsapp")) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                        "https://wa.me/" + (u.getQueryParameter("phone") != null ? u.getQueryParameter("phone") : ""))));
                } catch (Exception ex) { /* no handler */ }
            }
        }
        // The WebView never loads these URLs itself, even when no outside app took them.
        return true; // always consumed
    }

    @Override protected void onActivityResult(int req, int res, Intent d) {
        if (req == 7 && fileCb != null) {
            // The chooser's result code and data become the Uri array handed back to the page, and
            // the callback is dropped after one answer.
            fileCb.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(res, d));
            fileCb = null; return;
        }
        super.onActivityResult(req, res, d);
    }

    @Override public void onBackPressed() {
        // Back steps through the WebView's history first and closes the activity only when none is
        // left.
        if (web.canGoBack()) web.goBack(); else super.onBackPressed();
    }
}
