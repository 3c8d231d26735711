package cloud.ixmerio.sdk

/**
 * Listener interface for observing changes in audio focus.
 */
interface OnAudioFocusListener {
    /**
     * Called when the app gains audio focus.
     */
    fun onGain()

    /**
     * Called when the app loses audio focus.
     */
    fun onLoss()
}
