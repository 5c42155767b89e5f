package cool.blaster.api.exceptions

/**
 * Проблемы с сервером
 */
class ServerErrorException : IllegalStateException()
