package com.selronix.smartcontrol.model;

import java.io.Serializable;

/**
 * A room or scene of the overview's quick buttons. Strings start as "", so the sort by name and
 * the state checks never meet null.
 */
public class OverViewRoomModel implements Serializable {

    private String name = "", currState = "", room = "";

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setCurrState(String currState) {
        this.currState = currState;
    }

    public String getCurrState() {
        return currState;
    }

    public void setRoom(String room) {
        this.room = room;
    }

    public String getRoom() {
        return room;
    }
}
