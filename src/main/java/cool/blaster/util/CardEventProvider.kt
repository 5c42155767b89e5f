/*
 * Contract for create, resume, pause and destroy callbacks tagged with a screen name, plus a
 * settable currentState.
 */
package cool.blaster.util

interface CardEventProvider {

    var currentState: Type

    fun onCreate(screenName: String)

    fun onResume(screenName: String)

    fun onPause(screenName: String)

    fun onDestroy(screenName: String)

    enum class Type {

        DEFAULT,

        CREATE,
        PAUSE,
        RESUME,
        DESTROY

    }

}
