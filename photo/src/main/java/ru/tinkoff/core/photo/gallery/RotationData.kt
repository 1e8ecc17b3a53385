/*
 * Holds one step's pending rotation, keyed by step id, as a change in degrees from the stored
 * orientation, and can be written to a Parcel so it can be saved in a Bundle.
 */
package ru.tinkoff.core.photo.gallery

import android.os.Parcel
import android.os.Parcelable

data class RotationData(
    val stepId: String,
    var diffOrientationDegree: Int = 0
) : Parcelable {
    /**
     * Fields are read in the order writeToParcel writes them: string, then int.
     */
    constructor(parcel: Parcel) : this(parcel.readString()!!, parcel.readInt())

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(stepId)
        parcel.writeInt(diffOrientationDegree)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<RotationData> {
        override fun createFromParcel(parcel: Parcel): RotationData {
            return RotationData(parcel)
        }

        override fun newArray(size: Int): Array<RotationData?> {
            return arrayOfNulls(size)
        }
    }

    override fun toString(): String {
        return "RotationData(stepId='$stepId', diffOrientationDegree=$diffOrientationDegree)"
    }

}
