package hippo.webterminal.android

/**
 * Declares no members; the logger helpers are top-level functions.
 */
class LoggerExt
