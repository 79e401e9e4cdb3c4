package app.profile

import kotlin.jvm.Volatile

/**
 * creator runs at most once. It is cleared after use so the lambda and anything it captures can be
 * collected.
 */
open class SingletonHolder<out T : Any, in A>(private var creator: ((A) -> T)?) {
    @Volatile
    private var instance: T? = null

    /**
     * Throws until getOrCreateInstance has succeeded once.
     */
    val getInstance: T
        get() = instance ?: error("Instance not initialised, cannot get singleton.")

    /**
     * The volatile read avoids locking once the instance is set, and the second check inside the
     * lock stops a second construction. Arguments of later calls are ignored.
     */
    fun getOrCreateInstance(arg: A): T {
        val checkInstance = instance
        if (checkInstance != null) {
            return checkInstance
        }

        // Create a lock to prevent multiple threads from trying to create the instance at the same time
        return synchronized(this) {
            // Check the instance again because someone could have changed it before we locked
            val checkInstance2 = instance
            if (checkInstance2 != null) {
                return@synchronized checkInstance2
            }

            creator!!(arg).also {
                instance = it
                creator = null
            }
        }
    }
}
