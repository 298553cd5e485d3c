package com.selronix.smartcontrol.model;

import java.io.Serializable;

/**
 * A trigger or device row of an automation. Only device rows get an automation type and start
 * and end times; unset strings stay "".
 */
public class AutomationDetailsModel implements Serializable {

    private String name = "", type = "", typename = "", automationType = "", startTime = "", endTime = "";

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public void setTypename(String typename) {
        this.typename = typename;
    }

    public String getTypename() {
        return typename;
    }

    public void setAutomationType(String automationType) {
        this.automationType = automationType;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getEndTime() {
        return endTime;
    }
}
