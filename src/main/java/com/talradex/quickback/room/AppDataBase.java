package com.talradex.quickback.room;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.talradex.quickback.MyApplication;

/** The app's database (Room, file quickback.db): the node records. */
@Database(entities = {NodeRecord.class}, version = 1, exportSchema = false)
public abstract class AppDataBase extends RoomDatabase {

    private static volatile AppDataBase instance;

    public abstract NodeDao nodeDao();

    public static AppDataBase getInstance() {
        if (instance == null) {
            synchronized (AppDataBase.class) {
                if (instance == null) {
                    instance = Room.databaseBuilder(MyApplication.Companion.getAppContext(),
                            AppDataBase.class, "quickback.db").build();
                }
            }
        }
        return instance;
    }
}
