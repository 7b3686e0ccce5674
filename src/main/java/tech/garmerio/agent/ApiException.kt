package tech.garmerio.agent

/** An HTTP error response; [code] is the JSON `error` value (or `http_error`), [status] the HTTP code. */
class ApiException(val status: Int, val code: String, message: String) : Exception(message)
