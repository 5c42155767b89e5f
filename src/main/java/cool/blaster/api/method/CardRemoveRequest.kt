/*
 * DELETE request for one card that also removes the card from AccountManager and logs an analytics
 * event before the request is sent.
 */
package cool.blaster.api.method

import cool.blaster.api.data.CardData
import cool.blaster.app.AccountManager
import cool.blaster.util.logEvent

/**
 * Удаление карточки:
 * async = true - удалить локально до запроса к серверу
 * async = false - удалить локально после успешного ответа сервера
 */
class CardRemoveRequest(private val card: CardData, private val async: Boolean = true) : Method<Void>("card/${card.id}", "DELETE") {

    override fun onPreExecute() {
        super.onPreExecute()
        // With async true, the card is removed locally before the server answers, so a failed
        // request still leaves it gone locally.
        if (async) removeLocal()
        // The event name depends on whether the card is a video. Status is unsuccesful for a fake
        // card, hidden for a hidden card and ok otherwise, checked in that order.
        when {
            card.isFakeCard() -> logEvent( if (!card.isVideo()) "photo_remove" else "video_remove", "status", "unsuccesful")
            card.hide -> logEvent(if (!card.isVideo()) "photo_remove" else "video_remove", "status", "hidden")
            else -> logEvent(if (!card.isVideo()) "photo_remove" else "video_remove", "status", "ok")
        }
    }

    override fun onPostExecute(data: Void?) {
        super.onPostExecute(data)
        // This runs only on a successful response, so with async false a failed request keeps the
        // card locally.
        if (!async) removeLocal()
    }

    private fun removeLocal() {
        AccountManager.removeCard(card.id)
    }
}
