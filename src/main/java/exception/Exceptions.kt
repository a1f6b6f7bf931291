package exception

/** The page could not be fetched: no connection, or an answer other than 2xx. */
class NetworkException(cause: Throwable) : Exception(cause)

/** The page was fetched but is not the page JSON. */
class JsonException(cause: Throwable) : Exception(cause)
