/*
 * Runs the APK download flow end to end against the test server. It covers the page's downloadAPK
 * handler, DownloadEntrance's routing of ad links, MainActivity's package-added receiver,
 * AdBrowserActivity's download listener, and the retries of DownloadApkUtils. A successful
 * download ends in an ACTION_VIEW intent for the APK through the app's FileProvider. A page
 * download also saves the package's details in shared preferences under keys of the form
 * package|NAME, which the receiver reads later to report the install and start the app. Work
 * completes on later looper turns, so waitFor idles TestApp between tries.
 */
package utils.download

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.view.View
import androidx.core.content.FileProvider
import com.android.sdk.report.BaseReportSDK
import com.landevia.cyybfapp.R
import com.landevia.cyybfapp.TestApp
import configs.getSp
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import utils.download.browser.AdBrowserActivity
import utils.download.browser.AdBrowserActivityOutApp
import wendu.WVJBWebView

@RunWith(RobolectricTestRunner::class)
class DownloadTest {
    /**
     * Both are getters, so each reads the running test's application.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val sp get() = app.getSp()
    private val pkg = "com.example.game"

    /**
     * A file the test server serves; installed expects its content to start with apk and the file
     * name.
     */
    private fun apkUrl(name: String) = "${TestApp.server.baseUrl}/files/$name"

    /**
     * Polls what, idling TestApp between tries. After 50 empty tries the final null fails the !!,
     * so a stalled download fails the test instead of hanging it.
     */
    private fun <T> waitFor(what: () -> T?): T {
        repeat(50) { what()?.let { return it }; TestApp.idle() }
        return what()!!
    }

    /** The installer opened for a downloaded APK, and the bytes it is given. */
    private fun installed(name: String): Intent {
        // The installer intent must be a view of the APK MIME type, grant read access, and point
        // to a content URI under the fileprovider authority for download/name.
        val intent = waitFor { shadowOf(app).nextStartedActivity }
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertEquals("content://com.landevia.cyybfapp.fileprovider/files/download/$name", intent.data.toString())
        // The saved file must hold the served bytes, which begin with apk and the file name.
        assertTrue(File(app.filesDir, "download/$name").readText().startsWith("apk $name\n"))
        return intent
    }

    /** Each test has its own files dir; FileProvider keeps the roots of the first in a static cache. */
    @Before
    fun clear() {
        // The report log is shared between tests, and the receiver test compares the complete list
        // of dl events.
        BaseReportSDK.events.clear()
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /** the page's downloadAPK for an app not installed: the APK is downloaded, saved for the receiver, installed. */
    @Test
    fun pageDownloadsMissingApp() {
        val web = TestApp.startMain().get().findViewById<WVJBWebView>(R.id.webview)
        shadowOf(app).clearNextStartedActivities()
        // A path without a host ends in the failure toast. The second call uses a full URL whose
        // query carries package, campaignId and a url-encoded wake link in a.
        TestApp.page(web, "downloadAPK", """{"id":"g0","path":"files/a.apk","type":1}""")
        assertEquals("下载失败", ShadowToast.getTextOfLatestToast())
        val path = apkUrl("game.apk") + "?package=$pkg&campaignId=c7&a=" + Uri.encode("game://open?from=ad")
        val data = JSONObject().put("id", "g1").put("path", path).put("type", 1).toString()
        // The page gets 1 and the started toast at once, while the download finishes later;
        // installed waits for it.
        assertEquals("\"1\"", TestApp.page(web, "downloadAPK", data))
        assertEquals("已开始下载", ShadowToast.getTextOfLatestToast())
        installed("game.apk")
        // The query values land under package-prefixed keys: the package itself, the page's id as
        // FROM, the decoded wake link as WAKE, and the campaign id.
        assertEquals(pkg, sp.getString("$pkg|DOWNLOAD_APK_PACKAGE", null))
        assertEquals("g1", sp.getString("$pkg|DOWNLOAD_APK_FROM", null))
        assertEquals("game://open?from=ad", sp.getString("$pkg|DOWNLOAD_APK_WAKE", null))
        assertEquals("c7", sp.getString("$pkg|DOWNLOAD_APK_CAMPAIGN_ID", null))
    }

    /** an installed app is woken with the link's wake id; a plain link opens the ad page, new_task in its own task. */
    @Test
    fun installedAppWakesAndPlainLinkOpensBrowser() {
        // With the package installed, the link is not downloaded. The app is woken through the
        // decoded a link, the caller's from value and strategy id 5 are kept under ACTIVITY keys,
        // and no DOWNLOAD key is written.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = pkg })
        val entrance = DownloadEntrance()
        entrance.dispatchUrl(app, DownloadTest::class, "https://ad.example/x?type=1&package=$pkg&a=game%3A%2F%2Fopen", "main", "ssp", 5)
        assertEquals("game://open", shadowOf(app).nextStartedActivity.data.toString())
        assertEquals("main", sp.getString("$pkg|ACTIVITY_APK_FROM", null))
        assertEquals(5, sp.getInt("$pkg|ACTIVITY_APK_FROM_STRATEGYID", 0))
        assertNull(sp.getString("$pkg|DOWNLOAD_APK_PACKAGE", null))

        // A link without a package opens AdBrowserActivity with FLAG_ACTIVITY_NEW_TASK set.
        entrance.dispatchUrl(app, DownloadTest::class, "https://ad.example/page", "main", "ssp", 5)
        val page = shadowOf(app).nextStartedActivity
        assertEquals(AdBrowserActivity::class.java.name, page.component!!.className)
        assertEquals("https://ad.example/page", page.getStringExtra("url"))
        assertTrue(page.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        // Passing new_task selects AdBrowserActivityOutApp instead.
        entrance.dispatchUrl(app, DownloadTest::class, "https://ad.example/page", "main", "ssp", 5, "new_task")
        assertEquals(AdBrowserActivityOutApp::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    /** MainActivity's receiver: a saved download's install is reported and the app started; other packages are left. */
    @Test
    fun receiverReportsInstallAndWakes() {
        TestApp.startMain()
        shadowOf(app).clearNextStartedActivities()
        // Saved in the shape a page download leaves, with an empty wake link and campaign c7;
        // commit writes it before the broadcasts are sent.
        sp.edit().putString("$pkg|DOWNLOAD_APK_PACKAGE", pkg).putString("$pkg|DOWNLOAD_APK_FROM", "g1")
            .putString("$pkg|DOWNLOAD_APK_WAKE", "").putString("$pkg|DOWNLOAD_APK_CAMPAIGN_ID", "c7").commit()
        // A launcher activity is registered so the receiver has an activity to start for the
        // package.
        shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = pkg; name = "$pkg.Main" } })
        // The unrelated package's broadcast comes first and must add no events, so only the saved
        // package is reported.
        app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.other.app")))
        app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:$pkg")))
        TestApp.idle()
        val events = BaseReportSDK.events.filter { it.port == "dl" }.map { it.event to it.args }
        // The install is reported as ins with package, from, wake, a 0 and the campaign id, then
        // the wake as wk with the empty link and a 1. After that the launcher activity is started.
        assertEquals(listOf("ins" to listOf(pkg, "g1", "", "0", "c7"), "wk" to listOf(pkg, "", "1")), events)
        assertEquals("$pkg.Main", shadowOf(app).nextStartedActivity.component!!.className)
    }

    /** the ad page shows its url; a download it starts shows progress, is saved and installed. */
    @Test
    fun browserDownloadsAndInstalls() {
        val intent = Intent(app, AdBrowserActivity::class.java).putExtra("url", "https://ad.example/landing")
        val page = Robolectric.buildActivity(AdBrowserActivity::class.java, intent).setup().get()
        assertEquals("https://ad.example/landing", shadowOf(page.webView).lastLoadedUrl)
        // The listener is driven directly with the APK URL, as the WebView would drive it for a
        // download link.
        shadowOf(page.webView).downloadListener.onDownloadStart(apkUrl("ad.apk"), "", "", "", 0)
        installed("ad.apk")
        // After the install the progress bar stands at 100 and is hidden.
        assertEquals(100, page.progressBar.progress)
        assertEquals(View.GONE, page.progressBar.visibility)
    }

    /** Failures: the ad page's download of a missing file; an APK download retried, then an error. */
    @Test
    fun failedDownloads() {
        val page = Robolectric.buildActivity(AdBrowserActivity::class.java, Intent().putExtra("url", "about:blank")).setup().get()
        // A blob URL fails immediately. The missing file fails only after a request, so it is
        // awaited, and the toast is reset in between so the second check cannot read the first
        // toast.
        shadowOf(page.webView).downloadListener.onDownloadStart("blob:x", "", "", "", 0)
        assertEquals("下载失败", ShadowToast.getTextOfLatestToast())
        ShadowToast.reset()
        shadowOf(page.webView).downloadListener.onDownloadStart(apkUrl("gone.txt"), "", "", "", 0)
        assertEquals("下载失败", waitFor { ShadowToast.getTextOfLatestToast() })
        assertEquals(View.GONE, page.progressBar.visibility)

        val states = mutableListOf<String>()
        // A direct download of a missing file reports start, then three retries with code 404 and
        // a rising count, then the error.
        val download = DownloadApkUtils.Builder().setContext(app).setUrl(apkUrl("gone")).build()
        download.setDownloadListener(object : DownloadListener {
            override fun onDownloadComplete() { states += "complete" }
            override fun onDownloadRetry(errorCode: Int, retryCount: Int, errorMessage: String) { states += "retry $errorCode $retryCount" }
            override fun onDownloadStopped() { states += "stopped" }
            override fun onDownloadStart() { states += "start" }
            override fun onDownloadError(errorCode: Int, errorMessage: String) { states += "error $errorCode" }
        })
        download.start()
        waitFor { states.lastOrNull()?.takeIf { it.startsWith("error") } }
        assertEquals(listOf("start", "retry 404 1", "retry 404 2", "retry 404 3", "error 404"), states)
        // A failed download must never reach the installer, so no activity is started.
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
