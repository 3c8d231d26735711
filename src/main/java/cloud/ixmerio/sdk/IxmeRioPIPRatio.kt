/*
 * Gives each PIP aspect ratio a fixed Int value, 0 to 4, in declaration order.
 */
package cloud.ixmerio.sdk

enum class IxmeRioPIPRatio(val value:Int){
    RATIO_1X1(0),
    RATIO_1X2(1),
    RATIO_2X3(2),
    RATIO_3X4(3),
    RATIO_9X16(4)
}
