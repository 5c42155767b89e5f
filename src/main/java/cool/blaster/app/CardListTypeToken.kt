/*
 * Gives Gson the full generic list-of-CardData type by subclassing TypeToken.
 */
package cool.blaster.app

import com.google.gson.reflect.TypeToken

import cool.blaster.api.data.CardData

import java.util.concurrent.CopyOnWriteArrayList

internal class CardListTypeToken : TypeToken<CopyOnWriteArrayList<CardData>>()
