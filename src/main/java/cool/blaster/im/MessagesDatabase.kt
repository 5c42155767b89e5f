package cool.blaster.im

import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import cool.blaster.api.data.DialogData
import cool.blaster.app.Application
import cool.blaster.app.NotificationCenter
import cool.blaster.util.fromJson
import cool.blaster.util.getIntPref
import cool.blaster.util.postBG
import cool.blaster.util.putIntPref
import cool.blaster.util.toJson

/**
 * Local cache of the dialog list: one row per dialog, the dialog itself kept as JSON, newest last
 * message first. Writes run on the background thread, in the order they were asked for.
 */
object MessagesDatabase : SQLiteOpenHelper(Application.context, "messages.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE ${Key.dialogs} (${Key.id} INTEGER PRIMARY KEY, ${Key.userId} INTEGER, ${Key.createAtUnix} INTEGER, ${Key.json} TEXT)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL("DROP TABLE IF EXISTS ${Key.dialogs}")
        onCreate(db)
    }

    fun loadDialogs(): ArrayList<DialogData> {
        val dialogs = ArrayList<DialogData>()
        readableDatabase.rawQuery("SELECT ${Key.json} FROM ${Key.dialogs} ORDER BY ${Key.createAtUnix} DESC", null).use {
            while (it.moveToNext()) {
                it.getString(0).fromJson<DialogData>()?.let(dialogs::add)
            }
        }
        return dialogs
    }

    /**
     * Replaces the whole cache with these dialogs. The JSON is made here, on the caller's thread,
     * so later changes to the dialogs do not race with the write.
     */
    fun saveDialogs(dialogs: List<DialogData>) {
        val rows = dialogs.map { arrayOf<Any>(it.id, it.user.id, it.getMessages().firstOrNull()?.needCreatedAtTs() ?: 0L, it.toJson()) }
        unreadDialogs = dialogs.count { it.unreadCount > 0 }
        postBG(Runnable {
            val db = writableDatabase
            db.beginTransaction()
            try {
                db.delete(Key.dialogs, null, null)
                rows.forEach {
                    db.execSQL("INSERT OR REPLACE INTO ${Key.dialogs} (${Key.id}, ${Key.userId}, ${Key.createAtUnix}, ${Key.json}) VALUES (?, ?, ?, ?)", it)
                }
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
        })
    }

    /**
     * How many dialogs hold unread messages; every change is posted as imEngineUnreadDialogsCount
     * with the new count.
     */
    var unreadDialogs: Int
        get() = getIntPref(Key.unreadDialogs)
        private set(value) {
            putIntPref(Key.unreadDialogs, value)
            NotificationCenter.postNotification(NotificationCenter.imEngineUnreadDialogsCount, value)
        }

    fun minusUnreadDialog() {
        if (unreadDialogs > 0) {
            unreadDialogs -= 1
        }
    }
}
