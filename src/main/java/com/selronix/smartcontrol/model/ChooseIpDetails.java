/*
 * Holds a place title and an IP address string, set only by the constructor and read back through
 * two getters.
 */
package com.selronix.smartcontrol.model;

public class ChooseIpDetails {

    private String place, ipAddr;

    public ChooseIpDetails(String place, String ipAddr){
        this.place = place;
        this.ipAddr = ipAddr;
    }

    public String getPlaceTitle() {
        return place;
    }

    public String getIpdetails() {
        return ipAddr;
    }

}
