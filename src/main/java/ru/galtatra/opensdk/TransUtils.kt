/*
 * Keeps one shared operation code; a null input resets it to zero.
 */
package ru.galtatra.opensdk

class TransUtils {
    companion object {
        var currentOperation: Int = 0
            private set

        fun setCurrentOperation(operation: Int?) {
            currentOperation = operation ?: 0
        }
    }
}
