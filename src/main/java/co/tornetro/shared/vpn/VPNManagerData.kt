/*
 * Bundles VPN setup strings and options into one value that kotlinx.serialization and Java
 * serialization can both carry.
 */
package co.tornetro.shared.vpn

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent when decoding, so a missing mtu becomes 1500.
 */
@Serializable
data class VPNManagerData(
    val configJson: String,
    val cellularConfigJson: String? = null,
    val socksConfig: String,
    val mtu: Int = 1500,
    val disallowedApps: List<String> = emptyList(),
    val blackoutKitJson: String? = null,
    val cdnConfigJson: String? = null
) : java.io.Serializable
