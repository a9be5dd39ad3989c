package com.photo.bean

import android.os.Parcel
import android.os.Parcelable

/**
 * The pages of one capture or album pick, handed between the camera, the album and the editor as
 * the extra "photos". Callers name the page list photoPaths, images, paths, pages or imagePaths,
 * and the display name name or title: each pair is one field.
 */
class Photo(
    var photoPaths: MutableList<String>?,
    var type: String = "",
    var name: String = "",
    var cardType: String = "",
    var status: Int = 0,
    var time: Long = 0L
) : Parcelable {
    var label: String? = null

    var images: MutableList<String>?
        get() = photoPaths
        set(value) { photoPaths = value }
    var paths: MutableList<String>?
        get() = photoPaths
        set(value) { photoPaths = value }
    var pages: MutableList<String>?
        get() = photoPaths
        set(value) { photoPaths = value }
    var imagePaths: MutableList<String>?
        get() = photoPaths
        set(value) { photoPaths = value }
    var title: String
        get() = name
        set(value) { name = value }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeStringList(photoPaths)
        dest.writeString(type)
        dest.writeString(name)
        dest.writeString(cardType)
        dest.writeInt(status)
        dest.writeLong(time)
        dest.writeString(label)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<Photo> {
        override fun createFromParcel(source: Parcel): Photo = Photo(
            source.createStringArrayList(),
            source.readString() ?: "",
            source.readString() ?: "",
            source.readString() ?: "",
            source.readInt(),
            source.readLong()
        ).apply { label = source.readString() }

        override fun newArray(size: Int): Array<Photo?> = arrayOfNulls(size)
    }
}
