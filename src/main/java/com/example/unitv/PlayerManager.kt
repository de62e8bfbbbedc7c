/*
 * Plays a live channel on one ExoPlayer bound to a PlayerView. It builds an HLS URL from the base
 * URL's scheme and authority, the user, the password and the stream id. A listener reports the
 * first ready state through onPlaybackReady. On the first error it retries once with the matching
 * .ts URL through a progressive source, and on the next error it calls onPlaybackError.
 * playChannel and the listener callbacks share isFallbackAttempted and listener. After release,
 * every call acts on a null player and does nothing.
 */
package com.example.unitv

import android.content.Context
import android.net.Uri
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.ui.PlayerView
import com.example.unitv.models.LiveStream

class PlayerManager(private val context: Context, private var playerView: PlayerView) {
    private var player: ExoPlayer? = null
    /**
     * Set once the .ts retry starts, so that a failure of the fallback reports an error instead of
     * retrying again; playChannel resets it for each channel.
     */
    private var isFallbackAttempted = false
    /**
     * The most recently added listener, kept so that playChannel can detach it before starting
     * another channel.
     */
    private var listener: Player.Listener? = null

    var onPlaybackReady: (() -> Unit)? = null
    var onPlaybackError: ((String) -> Unit)? = null

    init {
        player = ExoPlayer.Builder(context).build().apply {
            playerView.player = this
            playWhenReady = true
        }
    }

    fun playChannel(canal: LiveStream, user: String, pass: String, baseUrl: String) {
        player?.stop()
        listener?.let { player?.removeListener(it) }
        isFallbackAttempted = false

        val uri = Uri.parse(baseUrl)
        val scheme = uri.scheme ?: "http"
        val authority = uri.authority ?: ""

        val hlsUrl = "$scheme://$authority/live/$user/$pass/${canal.streamId}.m3u8"
        // FALLBACK TS: Usando o formato com .ts no final
        val fallbackTsUrl = "$scheme://$authority/live/$user/$pass/${canal.streamId}.ts"

        reproduzirStream(hlsUrl, fallbackTsUrl)
    }

    private fun reproduzirStream(url: String, fallbackUrl: String) {
        val httpDataSourceFactory = DefaultHttpDataSource.Factory()
        val mediaItem = MediaItem.fromUri(Uri.parse(url))

        // The extension picks the source type: the first call gets the .m3u8 URL and an HLS
        // source, and the retry gets the .ts URL and a progressive source.
        val mediaSource = if (url.endsWith(".m3u8")) {
            HlsMediaSource.Factory(httpDataSourceFactory).createMediaSource(mediaItem)
        } else {
            ProgressiveMediaSource.Factory(httpDataSourceFactory).createMediaSource(mediaItem)
        }

        player?.setMediaSource(mediaSource)
        player?.prepare()
        player?.playWhenReady = true
        playerView.player = player

        player?.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                if (state == Player.STATE_READY) {
                    onPlaybackReady?.invoke()
                    // The listener removes itself, so readiness is reported once per started
                    // stream.
                    player?.removeListener(this)
                }
            }

            override fun onPlayerError(error: PlaybackException) {
                // Removed before any retry, so the only listener left attached is the one the
                // retry adds.
                player?.removeListener(this)
                // Tenta o fallback uma única vez antes de reportar o erro
                if (!isFallbackAttempted && fallbackUrl.isNotBlank()) {
                    isFallbackAttempted = true
                    // The empty fallback and the set flag send a failure of this stream to
                    // onPlaybackError.
                    reproduzirStream(fallbackUrl, "")
                } else {
                    onPlaybackError?.invoke("Falha ao reproduzir, Canal em manutenção.")
                }
            }
        }.also { listener = it })
    }

    fun attachToView(playerView: PlayerView) {
        // Later calls to reproduzirStream bind the player to this view.
        this.playerView = playerView
        playerView.player = player
        player?.playWhenReady = true
    }

    fun pause() {
        player?.pause()
    }

    fun play() {
        player?.play()
    }

    fun release() {
        player?.release()
        player = null
    }
}
