package cloud.ixmerio.sdk

/**
 * Listener interface for receiving audio mute state change events.
 */
interface OnAudioMuteListener {
    /**
     * Called when the audio is muted
     */
    fun onMute()

    /**
     * Called when the audio is unmuted
     */
    fun onUnmute()
}
