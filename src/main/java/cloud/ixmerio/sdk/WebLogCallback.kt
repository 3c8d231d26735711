/*
 * Sends each web-side message string to the log under the WEB type.
 */
package cloud.ixmerio.sdk

import cloud.ixmerio.logger.IxmeRioLogType

val WebLogCallback: (String) -> Unit = {
    IxmeRio.log(IxmeRioLogType.WEB, it)
}
