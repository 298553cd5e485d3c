package com.selronix.smartcontrol.model;

import java.io.Serializable;

/**
 * An IP camera of a room: didx is its key in the room's triggers, id the camera id the hub's
 * camera paths take. Strings start as "".
 */
public class CameraModel implements Serializable {

    private String didx = "", roomId = "", name = "", id = "", type = "";

    public void setDidx(String didx) {
        this.didx = didx;
    }

    public String getDidx() {
        return didx;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public String getRoomId() {
        return roomId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setType(String type) {
        this.type = type;
    }
}
