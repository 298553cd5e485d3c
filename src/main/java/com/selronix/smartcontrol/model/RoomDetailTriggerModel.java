/*
 * Holds one sensor row as nine independent strings: an id, a type name, a name, and up to three
 * readings, each with its own last-updated text. Setters store values unchecked, so passing null
 * breaks the "" guarantee the adapter relies on.
 */
package com.selronix.smartcontrol.model;

import java.io.Serializable;

/**
 * A sensor row of the room screen. Every string starts as "": the adapter calls replace and
 * isEmpty on the values, and the second and third readings are shown only when set.
 */
public class RoomDetailTriggerModel implements Serializable {

    /**
     * Nothing ties a reading to its lastupdated partner. Callers have to set value2 together with
     * lastupdated2, and value3 together with lastupdated3.
     */
    private String id = "", typename = "", name = "", value = "", lastupdated = "", value2 = "", lastupdated2 = "", value3 = "", lastupdated3 = "";

    /**
     * The id is stored but has no getter.
     */
    public void setId(String id) {
        this.id = id;
    }

    public void setTypename(String typename) {
        this.typename = typename;
    }

    public String getTypename() {
        return typename;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public void setLastupdated(String lastupdated) {
        this.lastupdated = lastupdated;
    }

    public String getLastupdated() {
        return lastupdated;
    }

    public void setValue2(String value2) {
        this.value2 = value2;
    }

    public String getValue2() {
        return value2;
    }

    public void setLastupdated2(String lastupdated2) {
        this.lastupdated2 = lastupdated2;
    }

    public String getLastupdated2() {
        return lastupdated2;
    }

    public void setValue3(String value3) {
        this.value3 = value3;
    }

    public String getValue3() {
        return value3;
    }

    public void setLastupdated3(String lastupdated3) {
        this.lastupdated3 = lastupdated3;
    }

    public String getLastupdated3() {
        return lastupdated3;
    }
}
