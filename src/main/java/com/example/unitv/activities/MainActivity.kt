/*
 * Plays one live channel full screen. onCreate builds a PlayerManager on the layout's PlayerView
 * and wires its ready and error callbacks to hide the progress bar, with the error message also
 * shown as a toast. It then starts the channel against TvApi.mApiUrl. Later lifecycle callbacks
 * forward to the same manager: pause on onPause, attach to the view on onResume, and release on
 * onDestroy.
 */
package com.example.unitv.activities

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.Toast
import androidx.media3.ui.PlayerView
import com.Renromex.Config.TvApi
import com.example.unitv.PlayerManager
import com.example.unitv.R
import com.example.unitv.models.LiveStream

class MainActivity : Activity() {
    private lateinit var playerView: PlayerView
    private lateinit var playerManager: PlayerManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        playerView = requireViewById(R.id.playerView)
        val progressBar = requireViewById<ProgressBar>(R.id.progressBar)

        playerManager = PlayerManager(this, playerView)
        playerManager.onPlaybackReady = { progressBar.visibility = View.GONE }
        playerManager.onPlaybackError = { message ->
            progressBar.visibility = View.GONE
            Toast.makeText(this, message, Toast.LENGTH_LONG).show()
        }
        // A missing stream_id extra becomes 0, and a missing user or pass becomes an empty string.
        playerManager.playChannel(
            LiveStream(intent.getIntExtra("stream_id", 0)),
            intent.getStringExtra("user") ?: "", intent.getStringExtra("pass") ?: "", TvApi.mApiUrl
        )
    }

    override fun onPause() {
        super.onPause()
        playerManager.pause()
    }

    override fun onResume() {
        super.onResume()
        playerManager.attachToView(playerView)
    }

    override fun onDestroy() {
        super.onDestroy()
        playerManager.release()
    }
}
