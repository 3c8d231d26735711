package cloud.ixmerio.sdk.utils

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import org.json.JSONArray

/**
 * Plays the page's short sounds by alias. The sounds the page lists ({"alias", "url"} objects) are
 * loaded up front; a sound played under an unknown alias is loaded from its URL when first played.
 */
class IxmeRioSoundManager(private val context: Context, sounds: JSONArray) {

    private class Sound(val player: MediaPlayer) {
        var isPrepared = false
        var playWhenPrepared = false
    }

    private val sounds = HashMap<String, Sound>()

    init {
        for (index in 0 until sounds.length()) {
            val sound = sounds.getJSONObject(index).let { IxmeRioSound(it.getString("alias"), it.getString("url")) }
            this.sounds[sound.alias] = load(sound.url)
        }
    }

    private fun load(url: String) = Sound(MediaPlayer()).apply {
        player.setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
        )
        player.setOnPreparedListener {
            isPrepared = true
            if (playWhenPrepared) it.start()
        }
        player.setDataSource(context, Uri.parse(url))
        player.prepareAsync()
    }

    /**
     * Plays the sound from its start, or as soon as it is loaded.
     */
    fun play(alias: String, url: String) {
        val sound = sounds.getOrPut(alias) { load(url) }
        if (sound.isPrepared) {
            sound.player.seekTo(0)
            sound.player.start()
        } else {
            sound.playWhenPrepared = true
        }
    }

    fun stop(alias: String) {
        sounds[alias]?.run {
            playWhenPrepared = false
            if (isPrepared && player.isPlaying) {
                player.pause()
                player.seekTo(0)
            }
        }
    }

    fun release() {
        sounds.values.forEach { it.player.release() }
        sounds.clear()
    }
}
