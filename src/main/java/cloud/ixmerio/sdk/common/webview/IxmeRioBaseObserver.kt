/*
 * Empty abstract base class that declares no members or behavior.
 */
package cloud.ixmerio.sdk.common.webview

abstract class IxmeRioBaseObserver {
}
