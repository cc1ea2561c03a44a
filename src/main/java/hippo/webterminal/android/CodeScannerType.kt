/*
 * Lists the five code scanner kinds, including a test kind and the built-in camera.
 */
package hippo.webterminal.android

enum class CodeScannerType {

    Test,
    HoneywellCDC,
    Newland,
    Mindeo,
    BuiltInCamera,

}
