/*
 * Room data access for the ParamountHeader and ParamountMedia tables. Rows are found by their link
 * column, which is the key for every per-item read, update and delete. The LiveData queries let
 * callers observe table changes. The list and single-row queries return synchronously and so block
 * the calling thread.
 */
package com.dalravan.paramount.room

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.dalravan.paramount.model.Header
import com.dalravan.paramount.model.Media

/**
 * Room generates the implementation of this interface at build time.
 */
@Dao
interface VideoDao {

    /**
     * A row that conflicts with an existing one on a key or unique constraint replaces it, so
     * re-inserting a fetched list overwrites the stored rows.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertMedia(medias: List<Media>)

    /**
     * Uses the same replace-on-conflict rule as insertMedia, for one header.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertHeader(header:Header)

    /**
     * Emits again whenever the header table changes.
     */
    @Query("SELECT * FROM ParamountHeader ")
    fun getAllHeaders(): LiveData<List<Header>>;

    /**
     * The video podcast header ('1 Film, 1 After' in MediaHeaderDaoImpl); null until it is fetched.
     */
    @Query("SELECT * FROM ParamountHeader ORDER BY title DESC  LIMIT 1")
    fun getSingleHeader(): Header?

    @Query("SELECT * FROM ParamountMedia ORDER BY title DESC ")
    fun getAllMedia(): LiveData<List<Media>>

    /**
     * Sets the path of every row whose link matches, and does nothing if no row matches.
     */
    @Query("UPDATE ParamountMedia SET path = :path where link = :link")
    fun updatePath(path: String, link: String)

    /**
     * The stored state is an Int. VideoRepository treats 1 as downloaded when it builds the local
     * path.
     */
    @Query("UPDATE ParamountMedia SET downloaded = :download where link = :link")
    fun updateDownloadState(link: String, download: Int)

    /**
     * Reads the downloaded column of the row with this link.
     */
    @Query("SELECT downloaded from ParamountMedia WHERE link = :link")
    fun getDownloadState(link: String): Int

    /**
     * Reads the stored progress so a refetch can carry it into the rebuilt row.
     */
    @Query("SELECT progress from ParamountMedia WHERE link = :link")
    fun getProgress(link: String): Int

    /**
     * Writes progress for the row with this link and leaves its other columns untouched.
     */
    @Query("UPDATE ParamountMedia SET progress = :progress where link = :link")
    fun updateProgress(progress:Int, link: String)

    /**
     * Removes the row only, with no effect on any file on disk.
     */
    @Query("DELETE FROM ParamountMedia WHERE link = :link")
    fun deleteByLink(link: String)

    /**
     * The audio podcast header ('Paramount Stories' in MediaHeaderDaoImpl); null until it is fetched.
     */
       @Query("SELECT * FROM ParamountHeader  ORDER BY title DESC  LIMIT 1")
       fun getHeader(): Header?

    @Query("SELECT * FROM ParamountMedia where type = 'video' order by title ")
       fun getVideoMedia(): MutableList<Media>

    /**
     * Sorts by title ascending, unlike getAllMedia, which sorts descending.
     */
    @Query("SELECT * FROM ParamountMedia where type = 'audio' order by title ")
    fun getAudioMedia(): MutableList<Media>
}
