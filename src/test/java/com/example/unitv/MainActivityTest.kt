/*
 * Robolectric tests drive MainActivity against a local HTTP server that the companion object
 * starts once per test JVM. launch resets the served files and the request log, then starts the
 * activity with user u, pass p and stream 7. waitFor pumps the main looper while the player and
 * image loading work on other threads. The tests check which paths were requested, the progress
 * bar, toasts, player state across the lifecycle, and the background image and its cache file.
 */
package com.example.unitv

import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.view.*
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.Renromex.Config.TvApi
import com.example.unitv.activities.MainActivity
import com.example.unitv.models.LiveStream
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.shadows.*
import java.io.File
import java.net.*
import java.util.concurrent.*

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    companion object {
        /**
         * Maps a request path to its body; any path not in the map gets a 404.
         */
        val served = ConcurrentHashMap<String, ByteArray>()
        /**
         * The server thread writes to this list and the test thread reads it, so it needs a
         * thread-safe list.
         */
        val requested = CopyOnWriteArrayList<String>()
        /**
         * This path is relative to the working directory, so the tests must run from the module
         * directory.
         */
        val segment = File("src/test/resources/seg.ts").readBytes()
        val image = File("src/test/resources/bg.png").readBytes()

        init {
            // Port 0 lets the OS choose a free port; the real port is read back from
            // server.address.
            val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
            server.createContext("/") { exchange ->
                val body = served[exchange.requestURI.path.also { requested += it }]
                // A length of -1 tells HttpServer that the 404 has no body; a 200 sends the exact
                // byte count.
                exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
                exchange.responseBody.use { it.write(body ?: ByteArray(0)) }
            }
            server.start()
            // The API base is set here, before any activity is built, because every test reads it
            // when the activity starts.
            TvApi.mApiUrl = "http://127.0.0.1:${server.address.port}/api/"
            // BackgroundView's https image URL goes to this server too.
            URL.setURLStreamHandlerFactory { protocol ->
                if (protocol != "https") null else object : URLStreamHandler() {
                    override fun openConnection(url: URL) =
                        URL("http", "127.0.0.1", server.address.port, url.file).openConnection()
                }
            }
        }
    }

    private val cacheFile = File(RuntimeEnvironment.getApplication().cacheDir, "bg_cached.png")

    // Both maps are cleared first so that requests and files from an earlier test cannot satisfy
    // this one; setup() runs the activity through create, start and resume.
    private fun launch(vararg files: Pair<String, ByteArray>) = run {
        requested.clear()
        served.clear()
        served.putAll(files)
        val intent = Intent().putExtra("user", "u").putExtra("pass", "p").putExtra("stream_id", 7)
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    // Makes up to 2000 checks, each after advancing the main looper 10 ms and sleeping 10 ms of
    // real time, so work on other threads can finish and post back.
    private fun waitFor(condition: () -> Boolean) {
        repeat(2000) {
            if (condition()) return
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS)
            Thread.sleep(10)
        }
        fail("timed out")
    }

    private fun progressHidden(activity: MainActivity) =
        activity.requireViewById<View>(R.id.progressBar).visibility == View.GONE

    // Reads the background of the layout root, which is the first child of the content view.
    private fun background(activity: MainActivity) =
        activity.requireViewById<ViewGroup>(android.R.id.content).getChildAt(0).background

    private fun assertShowsTheImage(activity: MainActivity) {
        assertArrayEquals(image, cacheFile.readBytes())
        val bitmap = (background(activity) as BitmapDrawable).bitmap
        assertTrue(bitmap.sameAs(BitmapFactory.decodeByteArray(image, 0, image.size)))
    }

    @Test
    fun playsTheChannelsHlsStream() {
        // A single 0.3 s segment with ENDLIST, so the player becomes ready only once seg.ts has
        // been fetched.
        val playlist = "#EXTM3U\n#EXT-X-TARGETDURATION:1\n#EXTINF:0.3,\nseg.ts\n#EXT-X-ENDLIST\n"
        val activity = launch("/live/u/p/7.m3u8" to playlist.toByteArray(), "/live/u/p/seg.ts" to segment).get()
        waitFor { progressHidden(activity) }
        assertTrue("/live/u/p/seg.ts" in requested)
    }

    @Test
    fun fallsBackToTheTsStream() {
        // Only the .ts path is served, so the .m3u8 request gets a 404 and playback must fall
        // back.
        val activity = launch("/live/u/p/7.ts" to segment).get()
        waitFor { progressHidden(activity) }
        assertTrue("/live/u/p/7.m3u8" in requested && "/live/u/p/7.ts" in requested)
        val manager = PlayerManager(activity, PlayerView(activity))
        var errors = 0
        manager.onPlaybackError = { errors++ }
        // Nothing is served for 8 or 9, and channel 9 starts right after 8; the assertion expects
        // 8's .ts fallback never to be requested.
        listOf(8, 9).forEach { manager.playChannel(LiveStream(it), "u", "p", TvApi.mApiUrl) }
        waitFor { errors > 0 }
        assertTrue("/live/u/p/9.ts" in requested && "/live/u/p/8.ts" !in requested)
    }

    @Test
    fun showsTheErrorWhenBothStreamsFail() {
        // With nothing served, both stream requests fail, which should end in the error toast.
        val activity = launch().get()
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Falha ao reproduzir, Canal em manutenção.", ShadowToast.getTextOfLatestToast())
        assertTrue(progressHidden(activity))
    }

    @Test
    fun followsTheActivityLifecycle() {
        val controller = launch()
        val playerView = controller.get().requireViewById<PlayerView>(R.id.playerView)
        val player = playerView.player as ExoPlayer
        // Pausing clears playWhenReady and resuming sets it again on the same ExoPlayer; destroy
        // releases that player.
        controller.pause()
        assertFalse(player.playWhenReady)
        controller.resume()
        assertTrue(player.playWhenReady && playerView.player === player)
        controller.pause().stop().destroy()
        assertTrue(player.isReleased)
        val recreated = PlayerView(controller.get())
        // A fresh manager attached to a newly created view must give that view a player.
        PlayerManager(controller.get(), playerView).attachToView(recreated)
        assertNotNull(recreated.player)
    }

    @Test
    fun downloadsCachesAndShowsTheBackground() {
        // The https image URL is redirected to this server, where it resolves to /img/bg.jpg.
        val activity = launch("/img/bg.jpg" to image).get()
        waitFor { background(activity) is BitmapDrawable }
        assertShowsTheImage(activity)
    }

    @Test
    fun keepsTheCachedBackgroundWhenTheDownloadFails() {
        // The cache is seeded and nothing is served, so the download fails after being requested;
        // the cached bytes must remain and be displayed.
        cacheFile.writeBytes(image)
        val activity = launch().get()
        waitFor { "/img/bg.jpg" in requested && background(activity) is BitmapDrawable }
        assertShowsTheImage(activity)
    }
}
