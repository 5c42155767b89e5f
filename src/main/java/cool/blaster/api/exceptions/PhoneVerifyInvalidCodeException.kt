package cool.blaster.api.exceptions

/**
 * Phone verify returns invalid code
 */
class PhoneVerifyInvalidCodeException : IllegalStateException()
