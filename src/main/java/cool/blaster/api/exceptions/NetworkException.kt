package cool.blaster.api.exceptions

import java.io.IOException

/**
 * Проблемы с сетью
 */
class NetworkException : IOException()
