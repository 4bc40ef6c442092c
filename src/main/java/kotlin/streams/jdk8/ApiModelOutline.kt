package kotlin.streams.jdk8

import dalvik.system.DelegateLastClassLoader
import java.nio.file.Path

// Outlined API calls, kept apart so each platform API is referenced from one place.
@kotlin.Suppress("unused")
object ApiModelOutline {
    @JvmStatic
    fun noOp() {
    }

    /**
     * Classes are looked up in dexPath before the parent loader, unlike the usual parent-first
     * order.
     */
    @JvmStatic
    fun createClassLoader(dexPath: String, parent: ClassLoader): DelegateLastClassLoader {
        return DelegateLastClassLoader(dexPath, parent)
    }

    @JvmStatic
    fun absolutePath(path: Path): Path {
        // A relative path resolves against the current working directory.
        return path.toAbsolutePath()
    }
}
