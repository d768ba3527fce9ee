/*
 * Errors the Xray backend throws when the Xray core or the SOCKS tunnel fails to start, or when a
 * configuration is rejected.
 */
package co.tornetro.shared.xray

sealed class VPNBackendErrors : Exception() {
    object UnableToStartXray : VPNBackendErrors() {
        override val message: String
            get() = "Unable to start Xray"
    }

    object UnableToStartSocks : VPNBackendErrors() {
        override val message: String
            get() = "Unable to start SOCKS proxy"
    }

    data class ConfigurationError(
        override val message: String,
    ) : VPNBackendErrors()
}
