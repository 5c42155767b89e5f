/*
 * Holds the literal key strings as compile-time constants. Because they are const val, each use is
 * inlined where it is compiled, so changing a value takes effect only in code that is recompiled.
 * The values are matched exactly as written. Most use snake_case, but CREATED_AT and UPDATE_AT are
 * camelCase and USER_DIALOG uses a hyphen, so a value must not be normalised to match its
 * constant's name. LOCATION_X and LOCATION_Y carry bracketed names and must keep the brackets.
 * Several constants share a theme: four FIRST_FRAME sizes and four MP4 sizes differ only by their
 * numeric suffix.
 */
package cool.blaster.api

object ServerKey {

    const val REASON_ID = "reason_id"
    const val MESSAGES = "messages"
    const val PIC = "pic"
    const val FIRST_FRAME_800 = "first_frame_800"
    const val FIRST_FRAME_160 = "first_frame_160"
    const val FIRST_FRAME_320 = "first_frame_320"
    const val FIRST_FRAME_130 = "first_frame_130"
    const val EMOTION = "emotion"
    const val MP4_480 = "mp4_480"
    const val MP4_360 = "mp4_360"
    const val MP4_240 = "mp4_240"
    const val MP4_720 = "mp4_720"
    const val WITH_SOUND = "with_sound"
    const val STATUS = "status"
    const val PREVIEW_URL = "preview_url"
    const val DIALOG_ID = "dialog_id"
    const val VIDEO = "video"
    const val FILES = "files"
    const val TEXT = "text"
    const val USER_ID = "user_id"
    const val FROM_MESSAGE_ID = "from_message_id"
    const val COUNT = "count"
    const val WIDTH = "width"
    const val HEIGHT = "height"
    const val TYPE = "type"
    const val DURATION = "duration"
    const val USERS = "users"
    const val DIALOGS = "dialogs"
    const val USER_DIALOG = "user-dialog"
    const val NAME = "name"
    const val AGE = "age"
    const val FIRST_NAME = "first_name"
    const val LAST_NAME = "last_name"
    const val DESCRIPTION = "description"
    const val AVATAR = "avatar"
    const val COMPANY = "company"
    const val CITY = "city"
    const val GENDER = "gender"
    const val PHOTO = "photo"
    const val ADVERTISING_ID = "advertising_id"
    const val DISTANCE = "distance"
    const val LOCATION_X = "location[x]"
    const val LOCATION_Y = "location[y]"
    const val COSTUMER_USER_ID = "costumer_user_id"
    const val APPSFLYER_ID = "appsflyer_id"
    const val APP_USER_ID = "app_user_id"
    const val VIDEO_ID = "video_id"
    const val INSTAGRAM_PICS = "instagram_pics"
    const val INSTAGRAM_PICS_COUNT = "instaram_pics_count"
    const val WORK = "work"
    const val AGE_TO = "age_to"
    const val AGE_FROM = "age_from"
    const val ITEMS = "items"
    const val CARDS = "cards"
    const val CARD_ID = "card_id"
    const val LIMIT = "limit"
    const val OFFSET = "offset"
    const val STREAM = "stream"
    const val ACTION = "action"
    const val COLOR = "color"
    const val DATA = "data"
    const val ID = "id"
    const val URL = "url"
    const val DATE = "date"
    const val CREATED_AT = "createdAt"
    const val UPDATE_AT = "updatedAt"
    const val BODY = "body"
    const val TITLE = "title"
    const val ORDER = "order"
}
