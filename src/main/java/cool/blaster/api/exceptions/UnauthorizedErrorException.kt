package cool.blaster.api.exceptions

/**
 * UNAUTHORIZED response.
 */
class UnauthorizedErrorException : IllegalStateException()
