package com.selronix.smartcontrol.model;

import java.io.Serializable;

/**
 * A room, scene or routine of the automation tab. enabled is the hub's text, "true" or
 * "false". Strings start as "".
 */
public class AutomationModel implements Serializable {

    private String id = "", name = "", enabled = "";

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setEnabled(String enabled) {
        this.enabled = enabled;
    }

    public String getEnabled() {
        return enabled;
    }
}
