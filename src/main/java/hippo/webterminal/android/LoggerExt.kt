/*
 * These Kermit Logger helpers build tagged loggers: one tags with the class name plus the identity
 * hash, and the other appends to an existing tag with a space.
 */
package hippo.webterminal.android

import co.touchlab.kermit.Logger

inline fun <reified T : Any> Logger.withInstance(instance: T): Logger {
    return withTag(T::class.simpleName + "(${System.identityHashCode(instance)})")
}

fun Logger.withAppendTag(tag: String): Logger {
    return if (this.tag.isEmpty()) {
        withTag(tag)
    } else {
        withTag("${this.tag} $tag")
    }
}

class LoggerExt
