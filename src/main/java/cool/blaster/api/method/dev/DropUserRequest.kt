package cool.blaster.api.method.dev

import cool.blaster.api.method.Method

/**
 * Debug
 */
class DropUserRequest : Method<Unit>(
        "user/profile/drop", "DELETE"
)
