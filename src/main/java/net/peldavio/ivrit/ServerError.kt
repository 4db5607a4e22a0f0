package net.peldavio.ivrit

import java.io.IOException

/**
 * An I/O failure reported by the server, carrying its [status] code.
 */
class ServerError(val status: Int) : IOException()
