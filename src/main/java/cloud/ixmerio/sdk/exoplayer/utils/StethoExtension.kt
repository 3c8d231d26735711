package cloud.ixmerio.sdk.exoplayer.utils

import okhttp3.OkHttpClient

/**
 * Stetho's network inspector is not served here, so the builder is handed back unchanged.
 */
fun OkHttpClient.Builder.addStethoInterceptor(): OkHttpClient.Builder = this
