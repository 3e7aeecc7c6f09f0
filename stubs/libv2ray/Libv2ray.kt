// Stand-in for the V2Ray core, a native library that no registry here serves: it holds the configuration it was
// started with and its running state until stopped, and reports a version. It moves no traffic.
package libv2ray

object Libv2ray {
    /**
     * Fixed text here, whereas the real core reports its own version.
     */
    fun checkVersionX(): String = "core stand-in 1.0"
}

class V2RayPoint {
    var configureFileContent: String = ""
    var isRunning: Boolean = false
        private set

    fun runLoop(config: String) {
        configureFileContent = config
        isRunning = true
    }

    fun stopLoop() {
        isRunning = false
    }
}
