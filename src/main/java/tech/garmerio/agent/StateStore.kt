/*
 * Defines loading and saving of State; save may throw JSONException.
 */
package tech.garmerio.agent

import org.json.JSONException

/** Load/persist the agent's [State]. */
interface StateStore {
    fun load(): State
    @Throws(JSONException::class)
    fun save(state: State)
    fun forgetToken()
}
