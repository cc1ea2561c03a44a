/*
 * Lists the POS kinds, with Test, DC and OpenSDK as the only values.
 */
package hippo.webterminal.android

enum class PosType {
    Test,
    DC,
    OpenSDK
}
