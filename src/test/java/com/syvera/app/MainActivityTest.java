/*
 * Robolectric tests that drive MainActivity's WebView wrapper through its launch intent, clicks,
 * WebViewClient and WebChromeClient callbacks, back presses and activity results, then check what
 * it loaded or started. Small helpers build the activity, fake WebResourceRequest objects and read
 * back shadow state, and open() stands in for tapping a top-level link. Each test builds its own
 * activity. The file-chooser test also installs a fake WebView provider so parseResult works
 * off-device.
 */
package com.syvera.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.webkit.*;
import java.io.File;
import java.lang.reflect.*;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static final String CATALOG = "file:///android_asset/catalog/index.html";
    static final String HOME = MainActivity.HOME;

    /**
     * setup() runs create, start and resume before returning the activity; most tests pass a null
     * intent.
     */
    static MainActivity start(Intent i) { return Robolectric.buildActivity(MainActivity.class, i).setup().get(); }

    static String loaded(MainActivity a) { return shadowOf(a.web).getLastLoadedUrl(); }

    static WebViewClient client(MainActivity a) { return shadowOf(a.web).getWebViewClient(); }

    static WebResourceRequest request(String url, boolean mainFrame) {
        // Dynamic proxy in place of a real request: getUrl returns the parsed url and every other
        // method returns the mainFrame flag, which is what isForMainFrame needs.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class},
                (p, m, args) -> m.getName().equals("getUrl") ? Uri.parse(url) : mainFrame);
    }

    /**
     * Simulates a top-level link tap; true means the activity handled the URL itself, false lets
     * the WebView load it.
     */
    static boolean open(MainActivity a, String url) {
        return client(a).shouldOverrideUrlLoading(a.web, request(url, true));
    }

    static String asset(MainActivity a, String name) throws Exception {
        // The \A delimiter matches only at input start, so next() returns the whole asset as one
        // token.
        return new Scanner(a.getAssets().open(name)).useDelimiter("\\A").next();
    }

    /**
     * getNextStartedActivity removes the intent it returns, so back-to-back calls see successive
     * starts.
     */
    static Intent started(MainActivity a) { return shadowOf(a).getNextStartedActivity(); }

    static void assertStarted(String action, String url, MainActivity a) {
        // Intent has no value equality, so both are compared through their toUri(0) string forms.
        assertEquals(new Intent(action, Uri.parse(url)).toUri(0), started(a).toUri(0));
    }

    @Test public void launcherStartsTheStorefront() {
        Context ctx = RuntimeEnvironment.getApplication();
        Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        // The manifest's launcher entry must resolve to MainActivity before the activity is
        // started with it.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity a = start(launch);
        assertEquals(HOME, loaded(a));
        WebSettings s = a.web.getSettings();
        assertTrue(s.getJavaScriptEnabled() && s.getDomStorageEnabled() && s.getAllowFileAccess());
        assertTrue(s.getUserAgentString().endsWith(" storefrontApp/1.0"));
        assertEquals(R.style.AppTheme, (int) shadowOf(a).callGetThemeResId());
    }

    @Test public void deepLinkOnTheSiteLoadsThatPageOtherHostsTheHome() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://storefront.example/p/42"));
        // The first activity matching an https link to the storefront host must be MainActivity,
        // so the manifest has to declare that host.
        assertEquals(MainActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(link, 0).get(0).activityInfo.name);
        assertEquals("https://storefront.example/p/42", loaded(start(link)));
        // A link to any other host falls back to the home page.
        assertEquals(HOME, loaded(start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://other.example/p/42")))));
    }

    @Test public void catalogueButtonAndSiteLinkOpenTheCataloguePage() throws Exception {
        MainActivity a = start(null);
        a.catBtn.performClick();
        assertEquals(CATALOG, loaded(a));
        // The button should hide while the catalogue page starts and reappear when another page
        // starts.
        client(a).onPageStarted(a.web, CATALOG, null);
        assertEquals(View.GONE, a.catBtn.getVisibility());
        client(a).onPageStarted(a.web, HOME, null);
        assertEquals(View.VISIBLE, a.catBtn.getVisibility());

        a.web.loadUrl(HOME);
        // The site's own catalogue URL, even on the www host, is intercepted and replaced by the
        // local catalogue asset.
        assertTrue(open(a, "https://www.storefront.example/catalogue/"));
        assertEquals(CATALOG, loaded(a));

        assertTrue(asset(a, "catalog/index.html").contains("href=\"https://storefront.example/Storefront_Catalog.pdf\""));
    }

    @Test public void siteAndFilePagesStayInTheWebView() {
        MainActivity a = start(null);
        // Site pages, query strings included, and local file pages return false so the WebView
        // loads them itself.
        assertFalse(open(a, "https://www.storefront.example/shop?x=1"));
        assertFalse(open(a, "file:///android_asset/offline.html"));
    }

    @Test public void pdfLinksAreDownloadedOrElseOpened() throws Exception {
        MainActivity a = start(null);
        // The slash is percent-encoded, and the expected description is the part after the last
        // slash of the decoded name: Spring/Summer.pdf gives Summer.pdf.
        assertTrue(open(a, "https://cdn.example/files/Spring%2FSummer.pdf"));
        ShadowDownloadManager.ShadowRequest r =
                shadowOf(shadowOf(a.getSystemService(DownloadManager.class)).getRequest(0));
        assertEquals("Storefront Catalogue", r.getTitle());
        assertEquals("Summer.pdf", r.getDescription());
        assertEquals("application/pdf", r.getMimeType());
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED, r.getNotificationVisibility());
        // Only the folder is compared, not the file name inside it.
        File downloads = new File(r.getDestination().getPath()).getParentFile();
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), downloads);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Downloads"));

        assertTrue(downloads.delete() && downloads.createNewFile());   // no Downloads folder can be made
        // With the download impossible, the PDF link is expected to open in an external viewer
        // instead.
        assertTrue(open(a, "https://storefront.example/Storefront_Catalog.pdf"));
        assertStarted(Intent.ACTION_VIEW, "https://storefront.example/Storefront_Catalog.pdf", a);
    }

    @Test public void otherLinksAreHandedToOtherApps() {
        MainActivity a = start(null);
        assertTrue(open(a, "tel:+441234"));
        assertStarted(Intent.ACTION_DIAL, "tel:+441234", a);

        assertTrue(open(a, "intent://scan/#Intent;scheme=zxing;component=com.scan/.Evil;SEL;action=X;end"));
        Intent i = started(a);
        assertEquals("zxing://scan/", i.getDataString());
        assertTrue(i.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertNull(i.getComponent());
        assertNull(i.getSelector());

        // Another host, and an .apk even on the storefront host, both go out to other apps.
        for (String url : new String[] {"https://other.example/", "https://storefront.example/app.apk"}) {
            assertTrue(open(a, url));
            assertStarted(Intent.ACTION_VIEW, url, a);
        }

        // checkActivities(true) makes startActivity throw when nothing resolves. The whatsapp
        // scheme resolves nowhere while the wa.me https link is registered, so the web fallback is
        // expected.
        shadowOf(a.getApplication()).checkActivities(true);
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/4412345")), new ResolveInfo());
        assertTrue(open(a, "whatsapp://send?phone=4412345"));
        assertStarted(Intent.ACTION_VIEW, "https://wa.me/4412345", a);
    }

    @Test public void loadErrorShowsOfflinePageWhoseRetryReloads() throws Exception {
        MainActivity a = start(null);
        client(a).onPageStarted(a.web, "https://storefront.example/cart", null);
        // A failing subresource (mainFrame false) must not replace the page, so the last load
        // stays HOME.
        client(a).onReceivedError(a.web, request("https://cdn.example/pic.png", false), null);
        assertEquals(HOME, loaded(a));
        client(a).onReceivedError(a.web, request("https://storefront.example/cart", true), null);
        assertEquals("file:///android_asset/offline.html", loaded(a));
        // The offline page starting must not overwrite the remembered failing URL, as the retry
        // below shows.
        client(a).onPageStarted(a.web, loaded(a), null);

        assertTrue(asset(a, "offline.html").contains("onclick=\"Android.retry()\""));
        // This is the object the page reaches as Android. retry must carry @JavascriptInterface or
        // WebView would not expose it to the page.
        Object android = shadowOf(a.web).getJavascriptInterface("Android");
        Method retry = android.getClass().getMethod("retry");
        assertNotNull(retry.getAnnotation(JavascriptInterface.class));
        // setAccessible lets reflection call retry even if its declaring class is not public.
        retry.setAccessible(true);
        retry.invoke(android);
        assertEquals("https://storefront.example/cart", loaded(a));
    }

    static WebChromeClient.FileChooserParams chooser() {
        return new WebChromeClient.FileChooserParams() {
            // Only createIntent matters here; the other answers are neutral defaults.
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT); }
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return null; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
        };
    }

    @Test public void fileInputOpensTheChooserAndHandsBackThePick() throws Exception {
        // The system WebView provider's part of FileChooserParams.parseResult: the picked file, or null.
        Object statics = Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {WebViewFactoryProvider.Statics.class}, (p, m, args) ->
                        (int) args[0] == Activity.RESULT_OK ? new Uri[] {((Intent) args[1]).getData()} : null);
        // Setting this static field makes WebViewFactory return the proxy below as its provider,
        // and every provider call answers with the statics proxy.
        Field provider = WebViewFactory.class.getDeclaredField("sProviderInstance");
        provider.setAccessible(true);
        provider.set(null, Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {WebViewFactoryProvider.class}, (p, m, args) -> statics));

        MainActivity a = start(null);
        WebChromeClient chrome = shadowOf(a.web).getWebChromeClient();
        List<Uri[]> first = new ArrayList<>(), second = new ArrayList<>();
        assertTrue(chrome.onShowFileChooser(a.web, first::add, chooser()));
        assertTrue(chrome.onShowFileChooser(a.web, second::add, chooser()));
        // Opening a second chooser while one is pending must cancel the first with a single null
        // result.
        assertEquals(Collections.singletonList(null), first);

        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        // Request code 7 ties the result back to the chooser; only the second, still-pending
        // callback receives the picked file.
        assertEquals(7, pick.requestCode);
        Uri file = Uri.parse("content://media/photo/1");
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[] {file}, second.get(0));

        shadowOf(a.getApplication()).checkActivities(true);
        // With no activity to handle the chooser intent, onShowFileChooser returns false and calls
        // neither callback.
        assertFalse(chrome.onShowFileChooser(a.web, first::add, chooser()));
        assertFalse(chrome.onShowFileChooser(a.web, first::add, chooser()));
        assertEquals(2, first.size() + second.size());   // no callback answered twice
    }

    @Test public void backGoesBackInHistoryThenLeaves() {
        MainActivity a = start(null);
        shadowOf(a.web).pushEntryToHistory(HOME);
        shadowOf(a.web).pushEntryToHistory("https://storefront.example/p/1");
        // With two history entries, the first press calls goBack and keeps the activity open. No
        // earlier entry is left after that, so the second press finishes it.
        a.onBackPressed();
        assertEquals(1, shadowOf(a.web).getGoBackInvocations());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }
}
