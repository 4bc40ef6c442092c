/*
 * Static helpers that each forward to one call: building a DelegateLastClassLoader, reading an
 * entry from a class-keyed cache, and resolving a Path to absolute form.
 */
package kotlin.streams.jdk8

import dalvik.system.DelegateLastClassLoader
import java.nio.file.Path
import kotlinx.coroutines.internal.`ClassValueCtorCache$cache$1`

public object `StreamsKt$$ExternalSyntheticApiModelOutline0` {
    @JvmStatic
    public fun m(dexPath: String, classLoader: ClassLoader?): DelegateLastClassLoader {
        // Classes are searched in dexPath before classLoader, reversing the usual parent-first
        // order.
        return DelegateLastClassLoader(dexPath, classLoader)
    }

    @JvmStatic
    public fun m(cache: `ClassValueCtorCache$cache$1`, type: Class<*>): Any? {
        return cache.get(type)
    }

    @JvmStatic
    public fun m() {
    }

    @JvmStatic
    public fun `m$3`(path: Path): Path {
        // A relative path is resolved against the current working directory.
        return path.toAbsolutePath()
    }
}
