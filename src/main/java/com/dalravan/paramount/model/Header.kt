package com.dalravan.paramount.model

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The podcast page header (text and image above the list), one row per podcast, keyed by title.
 */
@Entity(tableName = "Header")
data class Header(
    var thumbnail: String?,
    var description: String?,
    @PrimaryKey var title: String
)
