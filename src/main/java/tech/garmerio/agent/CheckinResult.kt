/*
 * Holds the check-in response, where absent fields arrive as empty, false or 0.
 */
package tech.garmerio.agent

data class CheckinResult(
    val assetTag: String,
    val missing: Boolean,
    val collectLocation: Boolean,
    val nextCheckinSeconds: Int,
)
