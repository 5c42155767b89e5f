package cool.blaster.app

import cool.blaster.api.exceptions.PhoneVerifyInvalidCodeException
import kotlinx.coroutines.flow.FlowCollector
import retrofit2.HttpException

class AccountManagerLoginOrConnectPhoneAndGetIsSignUpRequiredCatch : FlowCollector<Throwable> {
    // An HTTP 400 from phone verification means the code was wrong
    override suspend fun emit(value: Throwable) {
        if (value is HttpException && value.code() == 400)
            throw PhoneVerifyInvalidCodeException()
        // Anything else, including other HTTP status codes, propagates unchanged; emit never
        // returns normally.
        throw value
    }
}
