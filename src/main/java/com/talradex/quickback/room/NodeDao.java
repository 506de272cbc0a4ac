package com.talradex.quickback.room;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

/** The node records; call off the main thread. */
@Dao
public interface NodeDao {

    /** The record of [area], or null. */
    @Query("SELECT * FROM node_record WHERE area = :area LIMIT 1")
    NodeRecord findByArea(String area);

    /** Stores a record, replacing the one of the same area. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(NodeRecord record);
}
