/*
 * Holds one step's id, title, comment, optional file path and last update time, and lets it cross
 * Android process and component boundaries through Parcelable. The parcel constructor and
 * writeToParcel must read and write the same five fields in the same order. equals and hashCode
 * both compare all five fields.
 */
package ru.tinkoff.core.photo.step

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import java.io.File

data class Step(
    var id: String,
    var title: String,
    var comment: String,
    var filePath: String? = null,
    var lastUpdate: Long = 0L
) : Parcelable {

    /**
     * Builds a new file Uri from filePath on every access, and is null whenever filePath is null.
     */
    val fileUri: Uri?
        get() = filePath?.let { Uri.fromFile(File(it)) }

    /**
     * Reads three non-null strings, the nullable filePath, then the long; the !! throws if any of
     * the first three was written as null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString(),
        parcel.readLong()
    )

    override fun toString(): String =
        "Step(id='$id', title='$title', comment='$comment', filePath=$filePath, lastUpdate=$lastUpdate)"

    /**
     * The field order here must match the order the parcel constructor reads.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(title)
        parcel.writeString(comment)
        parcel.writeString(filePath)
        parcel.writeLong(lastUpdate)
    }

    override fun describeContents(): Int = 0

    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + title.hashCode()
        result = 31 * result + comment.hashCode()
        // A null filePath contributes 0 to the hash.
        result = 31 * result + (filePath?.hashCode() ?: 0)
        result = 31 * result + lastUpdate.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Step) return false

        return id == other.id &&
                title == other.title &&
                comment == other.comment &&
                filePath == other.filePath &&
                lastUpdate == other.lastUpdate
    }

    /**
     * Android looks this creator up under the name CREATOR when it rebuilds a Step from a Parcel.
     */
    companion object CREATOR : Parcelable.Creator<Step> {
        override fun createFromParcel(parcel: Parcel): Step = Step(parcel)
        override fun newArray(size: Int): Array<Step?> = arrayOfNulls(size)
    }
}
