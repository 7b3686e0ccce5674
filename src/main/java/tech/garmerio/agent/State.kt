package tech.garmerio.agent

/** Everything the agent remembers between runs. */
data class State(
    var serverUrl: String = "",
    var enrollmentId: String = "",
    var credential: String = "",
    var status: String = "not_enrolled",
    var usedTokenHash: String = "",
    var assetTag: String = "",
    var locationAsked: Boolean = false,
    var reportedLost: Boolean = false,
    var nextCheckinSec: Int = 0,
    var lastError: String = "",
    var lastCheckinAt: String = "",
)
