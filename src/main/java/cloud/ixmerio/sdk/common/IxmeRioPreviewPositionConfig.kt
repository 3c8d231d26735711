/*
 * The four corner positions for placing a preview.
 */
package cloud.ixmerio.sdk.common

enum class IxmeRioPreviewPositionConfig {
    TOP_LEFT,
    TOP_RIGHT,
    BOTTOM_LEFT,
    BOTTOM_RIGHT
}
