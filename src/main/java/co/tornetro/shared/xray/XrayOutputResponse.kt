package co.tornetro.shared.xray

import kotlinx.serialization.Serializable

/**
 * Output model for Xray: whether the call succeeded
 */
@Serializable
data class XrayOutputResponse(
    val success: Boolean
)
