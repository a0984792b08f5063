package jp.solvitix.bousainavi

import java.lang.reflect.Method
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.AndroidSandbox
import org.robolectric.internal.bytecode.Sandbox

/**
 * Robolectric with the manifest's content providers installed, as Android does at start, so that
 * androidx.startup initialises WorkManager before BousaiApp.onCreate schedules the feed check.
 * The singletons that initialisation fills are cleared, since each test starts a new application.
 */
class AppTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        val env = (sandbox as AndroidSandbox).testEnvironment
        env.javaClass.getMethod("setInstallContentProviders", Boolean::class.javaPrimitiveType).invoke(env, true)
        val singletons = mapOf(
            "androidx.work.impl.WorkManagerImpl" to listOf("sDelegatedInstance", "sDefaultInstance"),
            "androidx.startup.AppInitializer" to listOf("sInstance"),
        )
        for ((name, fields) in singletons) {
            val cls = sandbox.robolectricClassLoader.loadClass(name)
            for (f in fields) cls.getDeclaredField(f).apply { isAccessible = true }.set(null, null)
        }
        super.beforeTest(sandbox, method, bootstrappedMethod)
    }
}
