package cloud.ixmerio.sdk;

/**
 * The SDK's build settings (the values its Gradle build would generate).
 */
public final class BuildConfig {
    /** Whether the player screen may be captured unless the host changes it. */
    public static final boolean PLAYER_SCREEN_CAPTURE_ENABLED = true;
}
