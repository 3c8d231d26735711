/*
 * Log categories, each owning one distinct bit used for filtering.
 */
package cloud.ixmerio.logger

enum class IxmeRioLogType(val value: Int) {
    APP(0b001),
    WEB(0b010),
    CALLBACK(0b100),
}
