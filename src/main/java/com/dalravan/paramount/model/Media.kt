/*
 * Parcelable podcast episode model. writeToParcel writes the ten fields in constructor order and
 * the Parcel constructor reads them back in the same order, so the two lists must change together.
 * The nullable Ints go through writeValue and readValue so that null survives, while progress uses
 * writeInt since it is never null. CREATOR is exposed as a static field through @JvmField, as
 * Parcelable requires.
 */
package com.dalravan.paramount.model

import android.os.Parcel
import android.os.Parcelable
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One podcast episode (video or audio), stored as a row of the Media table and handed to the
 * player inside an Intent. The constructor order is the column order MediaHeaderDaoImpl uses.
 * download: 0 = not downloaded, 1 = downloaded (path set), 2 = downloading.
 */
@Entity(tableName = "Media")
data class Media(
    var title: String?,
    var description: String?,
    var download: Int?,
    var type: String?,
    var extension: String?,
    var progress: Int,
    var path: String?,
    var id: Int?,
    var downloadLink: String,
    @PrimaryKey var link: String
) : Parcelable {

    /**
     * A null downloadLink or link read from the parcel becomes an empty string, since both
     * properties are non-null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readValue(Int::class.java.classLoader) as Int?,
        parcel.readString(),
        parcel.readString(),
        parcel.readInt(),
        parcel.readString(),
        parcel.readValue(Int::class.java.classLoader) as Int?,
        parcel.readString() ?: "",
        parcel.readString() ?: ""
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(title)
        parcel.writeString(description)
        parcel.writeValue(download)
        parcel.writeString(type)
        parcel.writeString(extension)
        parcel.writeInt(progress)
        parcel.writeString(path)
        parcel.writeValue(id)
        parcel.writeString(downloadLink)
        parcel.writeString(link)
    }

    /**
     * 0: the contents hold no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Media> = object : Parcelable.Creator<Media> {
            override fun createFromParcel(parcel: Parcel): Media {
                return Media(parcel)
            }

            override fun newArray(size: Int): Array<Media?> {
                return arrayOfNulls(size)
            }
        }
    }
}
