/*
 * Serializable container that joins a list of member models, a list of room models and a greeting
 * name into one overview.
 */
package com.selronix.smartcontrol.model;

import java.io.Serializable;
import java.util.ArrayList;

public class OverViewModel implements Serializable {

    /**
     * Both lists and the greeting start non-null, so a fresh instance reads as empty rather than
     * null until a setter is given null.
     */
    private ArrayList<OverViewMemberModel> overViewMemberModels = new ArrayList<>();
    private ArrayList<OverViewRoomModel> overViewRoomModels = new ArrayList<>();
    private String greetingname = "";

    /**
     * Returns the stored list itself, so changes made through the result alter this model. The
     * setters likewise keep the caller's list reference instead of copying it.
     */
    public ArrayList<OverViewMemberModel> getOverViewMemberModels() {
        return overViewMemberModels;
    }

    public void setOverViewMemberModels(ArrayList<OverViewMemberModel> overViewMemberModels) {
        this.overViewMemberModels = overViewMemberModels;
    }

    public ArrayList<OverViewRoomModel> getOverViewRoomModels() {
        return overViewRoomModels;
    }

    public void setOverViewRoomModels(ArrayList<OverViewRoomModel> overViewRoomModels) {
        this.overViewRoomModels = overViewRoomModels;
    }

    public String getGreetingname() {
        return greetingname;
    }

    public void setGreetingname(String greetingname) {
        this.greetingname = greetingname;
    }
}
