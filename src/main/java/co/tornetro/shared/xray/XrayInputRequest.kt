package co.tornetro.shared.xray

import kotlinx.serialization.Serializable

/**
 * Input model for Xray: optional data directory and the JSON config
 */
@Serializable
data class XrayInputRequest(
    val datDir: String?,
    val configJSON: String
)
