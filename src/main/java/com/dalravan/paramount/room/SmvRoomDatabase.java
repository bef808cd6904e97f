/*
 * Abstract Room database exposing the VideoDao, with a lazily built process-wide instance backed
 * by the file podcast_database.
 */
package com.dalravan.paramount.room;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

public abstract class SmvRoomDatabase extends RoomDatabase {
    public static volatile SmvRoomDatabase instance;

    public static SmvRoomDatabase getInstance(Context context) {
        // Double-checked locking on the volatile field builds one instance even under races; the
        // application context is used so no short-lived caller context is retained.
        if (instance == null) {
            synchronized (SmvRoomDatabase.class) {
                if (instance == null) {
                    instance = Room.databaseBuilder(
                            context.getApplicationContext(),
                            SmvRoomDatabase.class,
                            "podcast_database"
                    ).build();
                }
            }
        }
        return instance;
    }

    public abstract VideoDao getMediaDao();
}
