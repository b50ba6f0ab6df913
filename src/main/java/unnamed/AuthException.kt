package unnamed

import java.io.IOException

/**
 * Device HTTP authentication failed (no credential, rejected signature, network). An IOException,
 * so inside an OkHttp interceptor it fails the call like a network error.
 */
class AuthException(message: String) : IOException(message)
