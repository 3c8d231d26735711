/*
 * Holds only a nested enum, From, with two constants: SDK_PREVIEW and SDK_DIRECT.
 */
package cloud.ixmerio.sdk

class IxmeRioAnalytics {
    enum class From {
        SDK_PREVIEW, SDK_DIRECT
    }
}
