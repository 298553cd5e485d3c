package com.selronix.smartcontrol.model;

import java.io.Serializable;

/**
 * A date of the date picker: id is the value sent to the hub, descr the text shown. Serializable,
 * because the list travels as an intent extra.
 */
public class DatesModel implements Serializable {

    private String id = "", descr = "";

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setDescr(String descr) {
        this.descr = descr;
    }

    public String getDescr() {
        return descr;
    }
}
