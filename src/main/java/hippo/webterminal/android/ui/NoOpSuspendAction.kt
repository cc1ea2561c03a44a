package hippo.webterminal.android.ui

/**
 * Suspending action that returns immediately and has no side effects.
 */
suspend fun noOpSuspendAction() {
    // Ничего не делаем
}
