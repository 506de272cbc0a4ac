package com.talradex.quickback.room;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/** The last measured quality of the route to one area: round trip (ms) and packet loss. */
@Entity(tableName = "node_record")
public class NodeRecord {

    @PrimaryKey
    @NonNull
    public String area = "";

    @ColumnInfo(name = "rtt")
    public Double rtt;

    @ColumnInfo(name = "packet_loss")
    public Double packetLoss;
}
