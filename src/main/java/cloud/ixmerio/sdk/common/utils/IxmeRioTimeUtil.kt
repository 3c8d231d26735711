/*
 * Formats durations as clock strings. encodeConvertTime takes milliseconds and appends a
 * three-digit millisecond part, while convertSecondsToTime takes whole seconds. Both add an hours
 * field from 60 minutes up, cap at 99 hours and pad with unitFormat.
 */
package cloud.ixmerio.sdk.common.utils

class IxmeRioTimeUtil {
    companion object {
        fun encodeConvertTime(millisecond: Long): String? {
            val time: Long = millisecond / 1000
            // Inputs under 1000 ms truncate to zero here, so they return the fixed string and
            // their milliseconds are dropped.
            if (time <= 0) {
                return "00:00:00.000"
            }
            val t = time.toInt()
            var minutes: Int = t / 60 //init -> 1 : 1 / 60 = 0

            var sb = StringBuilder()
            // Under an hour the hour field is a literal 0; for example, 65789 ms gives
            // 0:01:05.789.
            if (minutes < 60) {
                val seconds = t % 60

                sb.append("0:")
                sb.append(unitFormat(minutes))
                sb.append(":")
                sb.append(unitFormat(seconds))
            } else {
                val hours: Int = minutes / 60
                if (hours > 99) {
                    return "99:59:59.000"
                }

                minutes %= 60
                sb.append(hours)
                sb.append(":")
                sb.append(unitFormat(minutes))
                sb.append(":")

                // For example, 3723456 ms gives hours 1, minutes 2 and seconds 3723-3600-120=3, so
                // the result is 1:02:03.456.
                val seconds = time - hours * 3600 - minutes * 60
                sb.append(unitFormat(seconds.toInt()))
            }

            val remainMillis = (millisecond % 1000);
            val format = String.format("%03d", remainMillis)
            sb.append(".").append(format);
            return sb.toString()
        }

        /**
         * Pads 0 to 9 with a leading zero; other values, including negatives, are used as they
         * are.
         */
        private fun unitFormat(i: Int): String {
            var retStr = ""
            if (i >= 0 && i < 10) {
                retStr = "0$i"
            } else {
                retStr = "" + i
            }
            return retStr
        }

        fun convertSecondsToTime(remainSeconds: Long): String? {
            if (remainSeconds <= 0) {
                return "0:00"
            }
            val t = remainSeconds.toInt()
            var minutes = t / 60 //init -> 1 : 1 / 60 = 0

            var sb = StringBuilder()
            // Minutes are not padded in this branch; for example, 125 gives 2:05.
            if (minutes < 60) {
                val seconds = t % 60

                sb.append(minutes)
                sb.append(":")
                sb.append(unitFormat(seconds))
            } else {
                val hours = minutes / 60
                if (hours > 99) {
                    return "99:59:59"
                }
                minutes %= 60
                sb.append(hours)
                sb.append(":")
                sb.append(unitFormat(minutes))
                sb.append(":")

                val seconds = remainSeconds - hours * 3600 - minutes * 60
                sb.append(unitFormat(seconds.toInt()))
            }
            return sb.toString()
        }
    }
}
