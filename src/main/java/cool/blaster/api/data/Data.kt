/*
 * Abstract Parcelable base type that API data classes here extend.
 */
package cool.blaster.api.data

import android.os.Parcelable

abstract class Data : Parcelable
