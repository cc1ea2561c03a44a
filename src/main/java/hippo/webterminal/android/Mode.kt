package hippo.webterminal.android

/**
 * Constant order sets ordinal values, so reordering changes ordinal and compareTo results.
 */
enum class Mode {
    Lock,
    Web,
    Settings;


    /** `true` when the mode is [Lock]. */
    val isLock
        get() = this == Lock
}
