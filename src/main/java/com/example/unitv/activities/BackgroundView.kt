/*
 * Shows a background image for the layout, first from a copy in the app cache directory, then from
 * a fixed URL fetched on a worker thread. A successful download goes to a temporary file that is
 * renamed over the cache file, and the new image is applied. On a non-OK response or an exception,
 * the cached copy, if there is one, is applied again. applyBackground decodes the image on the
 * calling thread and posts the assignment to the UI thread.
 */
package com.example.unitv.activities

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.util.AttributeSet
import android.util.Log
import android.widget.FrameLayout
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL

class BackgroundView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    private val imageUrl = "https://media.example/img/bg.jpg"
    private val cacheFileName = "bg_cached.png"

    init {
        loadBackground()
    }

    private fun loadBackground() {
        val cacheFile = File(context.cacheDir, cacheFileName)
        // The cached image is shown at once, so the view has a background while the download runs.
        if (cacheFile.exists()) applyBackground(cacheFile)

        Thread {
            try {
                val connection = URL(imageUrl).openConnection() as HttpURLConnection
                // Connect and read each time out after 5000 ms; a timeout ends in the catch block.
                connection.connectTimeout = 5000
                connection.readTimeout = 5000
                connection.connect()
                if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                    val inputStream = connection.inputStream
                    // Writing to a .tmp file first means a failed download never overwrites the
                    // cached image.
                    val tempFile = File(cacheFile.path + ".tmp")
                    inputStream.use { FileOutputStream(tempFile).use { inputStream.copyTo(it) } }
                    tempFile.renameTo(cacheFile)
                    applyBackground(cacheFile)
                } else {
                    if (cacheFile.exists()) applyBackground(cacheFile)
                }
            } catch (e: Exception) {
                Log.e("BackgroundView", "Erro ao carregar imagem de fundo", e)
                if (cacheFile.exists()) applyBackground(cacheFile)
            }
        }.start()
    }

    private fun applyBackground(file: File) {
        val bitmap = BitmapFactory.decodeFile(file.absolutePath)
        val drawable = BitmapDrawable(resources, bitmap)
        // Posted because this runs on the worker thread, and the view's background must be set on
        // the UI thread.
        post { background = drawable }
    }
}
