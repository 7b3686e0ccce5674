/*
 * Holds the outcome of an enrollment attempt, with reason empty unless given.
 */
package tech.garmerio.agent

data class EnrollResult(
    val status: String,
    val enrollmentId: String,
    val credential: String,
    val reason: String = "",
)
