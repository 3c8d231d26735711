/*
 * Holds one log entry: its id, type, creation time and optional message.
 */
package cloud.ixmerio.logger

data class IxmeRioLog (
    val logId: Int,
    val type: IxmeRioLogType,
    val timeMillis: Long,
    val message: String?
)
