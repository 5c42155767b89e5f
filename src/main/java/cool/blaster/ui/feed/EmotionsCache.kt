/*
 * Keeps emotions that still have to be sent in a one-table SQLite database, with one row per user
 * id that holds the emotion serialized as JSON. Every access goes through connect(), which reuses
 * the open handle or reopens it. Most writes end with updateCountEmotions(), which saves the row
 * count in an int preference so count() can answer without a query. Batches passed to
 * deleteEmotions(ArrayList) are also appended to pendingOnDeleteEmotions, and count(true) and
 * getEmotionsCount() add those items to the stored rows. Errors are logged and reported, not
 * thrown, so callers see false, empty or stale results instead.
 */
package cool.blaster.ui.feed

import android.content.ContentValues
import android.database.Cursor
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.text.TextUtils

import cool.blaster.api.data.CachedEmotion
import cool.blaster.app.Application
import cool.blaster.data.DataModule
import cool.blaster.util.closeFix
import cool.blaster.util.getIntPref
import cool.blaster.util.isEmpty
import cool.blaster.util.logd
import cool.blaster.util.loge
import cool.blaster.util.putIntPref
import cool.blaster.util.sendThrowable
import cool.blaster.util.toJson

/**
 * A single shared helper opened on the application context at schema version 1.
 */
object EmotionsCache: SQLiteOpenHelper(Application.context, "not_sent_emotions.db", null, 1) {
    /**
     * Preference key under which the cached row count is saved.
     */
    private const val COUNT_KEY = "emotions.cache.count"

    private var db: SQLiteDatabase? = null

    /**
     * Emotions handed to deleteEmotions(ArrayList); the code here only adds to this list, so
     * passing the same items twice stores them twice.
     */
    val pendingOnDeleteEmotions: ArrayList<CachedEmotion> = arrayListOf()

    init {
        // Primes the cached count so count() reflects rows left over from earlier runs.
        updateCountEmotions()
    }

    private fun updateCountEmotions() {
        try {
            // If connect() returns null or the query throws, the preference keeps its previous
            // value.
            connect()?.let { db ->
                putIntPref(
                    COUNT_KEY,
                    DatabaseUtils.queryNumEntries(db, "not_sent_emotions").toInt(),
                )
            }
        } catch (e: Throwable) {
            // Ignore
        }
    }

    /**
     * Rows are keyed by user id because insertEmotion writes _id = userId, so ids are collected
     * from userId.
     */
    fun deleteEmotions(emotions: ArrayList<CachedEmotion>){
        if (emotions.isEmpty()) return

        val idsArray = ArrayList<Long>()
        for (i in 0 until emotions.size) {
            idsArray.add(emotions[i].userId)
            pendingOnDeleteEmotions.add(emotions[i])
        }

        deleteEmotions(idsArray.toTypedArray())
    }

    /**
     * Reads the cached preference, not the table. For example, 3 stored rows and 2 pending items
     * give count(true) = 5.
     */
    fun count(withPending: Boolean = false): Int {
        return getIntPref(COUNT_KEY, 0) + if (withPending) pendingOnDeleteEmotions.size else 0
    }

    fun isEmpty(): Boolean {
        var cursor: Cursor? = null
        var result = false
        try {
            // A limit of "1" fetches at most one row, which is enough to decide emptiness.
            cursor = connect()?.query(
                "not_sent_emotions",
                arrayOf("_id"),
                null,
                null,
                null,
                null,
                null,
                "1"
            )

            // If the query throws, result stays false, so a failure reads as non-empty.
            result = cursor.isEmpty

            logd(this, "SendEmotionWorker", "database.isEmpty(cursor=$cursor;count=${cursor?.count})")
        } catch (e: Throwable) {
            loge(this, "SendEmotionWorker", "database.isEmpty", e)
            e.sendThrowable()
        } finally {
            cursor.closeFix()
        }

        return result
    }

    /**
     * Builds an IN list from the ids, so [5, 9] becomes "_id IN (5,9)". When no row matches, the
     * method returns early and skips refreshing the count.
     */
    fun deleteEmotions(userIds: Array<Long>) {
        try {
            connect()?.let { db ->
                db.delete("not_sent_emotions", "_id IN (${TextUtils.join(",", userIds)})", null).let { removed ->
                    if (removed == 0) {
                        return
                    }
                }
            }
        } catch (e: Throwable) {
            loge(this, "SendEmotionWorker", "database.deleteEmotions", e)
            e.sendThrowable()
        }

        updateCountEmotions()
    }

    /**
     * Same as the batch version but for one id; it also returns early when nothing was removed.
     */
    fun deleteEmotion(id: Long) {
        try {
            connect()?.let { db ->
                db.delete("not_sent_emotions", "_id = $id", null).let { removed ->
                    if (removed == 0) {
                        return
                    }
                }
            }
        } catch (e: Throwable) {
            loge(this, "SendEmotionWorker", "database.deleteEmotion", e)
            e.sendThrowable()
        }

        updateCountEmotions()
    }

    /**
     * Removes every stored row and leaves pendingOnDeleteEmotions untouched.
     */
    fun clearNotSentEmotions() {
        try {
            connect()?.let { db ->
                val removed = db.delete("not_sent_emotions", null, null)

                logd(this, "SendEmotionWorker", "Not sent emotions were cleared. Count: $removed")
            }
        } catch (e: Throwable) {
            loge(this, "SendEmotionWorker", "database.clearAllEmotions", e)
            e.sendThrowable()
        }

        updateCountEmotions()
    }
    /**
     * A limit of -1 means no LIMIT clause; any other value is passed as the SQL limit string. The
     * count preference is refreshed on every call.
     */
    fun getEmotions(limit: Int = -1): ArrayList<CachedEmotion> {
        val list = ArrayList<CachedEmotion>()
        connect()?.let { db ->
            var cursor: Cursor? = null
            try {
                cursor = db.query("not_sent_emotions", arrayOf("json"), null, null, null, null, null, if (limit != -1) limit.toString() else null)


                if (!cursor.isEmpty && cursor != null) {
                    cursor.moveToFirst()
                    val jsonColumn = cursor.getColumnIndex("json")
                    do {
                        try {
                            val json = cursor.getString(jsonColumn)
                            // A null parse result makes checkNotNull throw, and the inner catch
                            // skips only that row, so one bad JSON does not lose the rest.
                            checkNotNull(DataModule.jsonSerializer.fromJson<CachedEmotion>(json, CachedEmotion::class.java)) { "Error parse json: $json" }.let { event ->
                                list.add(event)
                            }
                        } catch (e: Throwable) {
                            loge(cursor, "SendEmotionWorker", "database.insertEmotion", e)
                            e.sendThrowable()

                        }
                    } while (cursor.moveToNext())
                }
            } catch (e: Throwable) {
                loge(this, "SendEmotionWorker", "database.insertEmotion", e)
                e.sendThrowable()
            } finally {
                cursor.closeFix()
            }
        }

        logd(this, "SendEmotionWorker", "database.getEmotions(emotions=$list)")

        updateCountEmotions()

        return list
    }

    /**
     * Counters filled by getEmotionsCount, with dislikes kept apart from all other emotions.
     */
    data class EmotionsCount(var emotionsCount: Int = 0, var dislikesCount: Int = 0)
    fun getEmotionsCount(): EmotionsCount {
        val count = EmotionsCount()

        /**
         * The set drops items that are equal under CachedEmotion's equality, so an item that is
         * both pending and still stored counts once. For example, pending {A} and stored {A,
         * B(dislike)} give emotionsCount 1 and dislikesCount 1.
         */
        val uniqueItems = LinkedHashSet<CachedEmotion>(pendingOnDeleteEmotions + getEmotions())
        uniqueItems.forEach { item ->
            if (item.emotion == "dislike") {
                count.dislikesCount++
            } else {
                count.emotionsCount++
            }
        }

        return count
    }

    /**
     * Zero items return true without touching the database, and a single item skips the
     * transaction. Larger batches run inside one transaction that is marked successful regardless,
     * so the items that did insert are kept while the result reports false.
     */
    fun insertEmotions(emotions: ArrayList<CachedEmotion>): Boolean {
        if (emotions.size == 0) {
            return true
        } else if (emotions.size == 1) {
            return insertEmotion(emotions[0])

        }
        var result = false
        connect()?.let { db ->
            db.beginTransaction()

            result = true
            emotions.forEach { emotion ->
                if (!insertEmotion(emotion)) result = false
            }

            db.setTransactionSuccessful()
            db.endTransaction()
        }

        updateCountEmotions()

        return result
    }

    /**
     * Deleting the user's row first makes the insert a replacement, which keeps at most one row
     * per user. insert returns -1 on error, so only a non-negative row id counts as success.
     */
    fun insertEmotion(cachedEmotion: CachedEmotion): Boolean {
        connect()?.let { db ->
            try {
                db.delete("not_sent_emotions", "_id = ${cachedEmotion.userId}", null)

                val values = ContentValues()
                values.put("_id", cachedEmotion.userId)
                values.put("json", cachedEmotion.toJson())

                if (db.insert("not_sent_emotions", null, values) >= 0) {
                    updateCountEmotions()
                    return true
                }
            } catch (e: Throwable) {
                loge(this, "SendEmotionWorker", "database.insertEmotion", e)
                e.sendThrowable()
            }
        }

        updateCountEmotions()

        return false
    }

    override fun onCreate(db: SQLiteDatabase?) {
        // _id is unique and holds the user id; json holds the serialized CachedEmotion.
        db?.execSQL("create table not_sent_emotions (_id integer unique, json blob not null);")
    }

    private fun connect(): SQLiteDatabase? {
        try {
            db?.let { db ->
                if (db.isOpen) {
                    return db
                }
            }
            exitBase()
            db = writableDatabase.also { db ->
                db.execSQL("PRAGMA read_uncommitted = true;")
                db.execSQL("PRAGMA synchronous = OFF")
            }
        } catch (e: Throwable) {
            loge(this, "SendEmotionWorker", "database.connect", e)
        }
        return db
    }

    /**
     * Frees SQLite's spare memory, then closes the handle and clears the field so the next
     * connect() opens a fresh one.
     */
    private fun exitBase() {
        try {
            SQLiteDatabase.releaseMemory()
        } catch (e: Throwable) {
            loge(this, "SendEmotionWorker", "database.releaseMemory", e)
            e.sendThrowable()
        }

        try {
            db?.let { db ->
                if (db.isOpen) {
                    db.close()
                }
                this.db = null
            }
        } catch (e: Throwable) {
            loge(this, "SendEmotionWorker", "database.close", e)
            e.sendThrowable()
        }
    }

    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {

    }
}
