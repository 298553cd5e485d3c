/*
 * Serializable bean describing one member. It holds name, phone, relationship, presence, area
 * code, MAC, rank and id strings, two forms of last-update time, and a push-notification flag.
 * Every field is reached only through its own setter and getter, and toString prints all of them
 * in one line.
 */
package com.selronix.smartcontrol.model;

import java.io.Serializable;

public class OverViewMemberModel implements Serializable {

    /**
     * All these strings start as null until set. lastupdated and lastupdatedHuman are stored
     * independently, so setting one never changes the other.
     */
    private String firstname, lastupdatedHuman, lastupdated, mobileno, relationship, presence, areacode, mac, rsrank, memberid, lastname;

    /**
     * Stays false until setPushnotif is called.
     */
    private boolean pushnotif;

    public void setFirstname(String firstname) {
        this.firstname = firstname;
    }

    public String getFirstname() {
        return firstname;
    }

    public void setLastupdatedHuman(String lastupdatedHuman) {
        this.lastupdatedHuman = lastupdatedHuman;
    }

    public String getLastupdatedHuman() {
        return lastupdatedHuman;
    }

    public void setPushnotif(boolean pushnotif) {
        this.pushnotif = pushnotif;
    }

    /**
     * The boolean getter uses the is-prefix, so bean-style tools see a property named pushnotif.
     */
    public boolean isPushnotif() {
        return pushnotif;
    }

    public void setLastupdated(String lastupdated) {
        this.lastupdated = lastupdated;
    }

    public String getLastupdated() {
        return lastupdated;
    }

    public void setMobileno(String mobileno) {
        this.mobileno = mobileno;
    }

    public String getMobileno() {
        return mobileno;
    }

    public void setRelationship(String relationship) {
        this.relationship = relationship;
    }

    public String getRelationship() {
        return relationship;
    }

    public void setPresence(String presence) {
        this.presence = presence;
    }

    public String getPresence() {
        return presence;
    }

    public void setAreacode(String areacode) {
        this.areacode = areacode;
    }

    public String getAreacode() {
        return areacode;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getMac() {
        return mac;
    }

    public void setRsrank(String rsrank) {
        this.rsrank = rsrank;
    }

    public String getRsrank() {
        return rsrank;
    }

    public void setMemberid(String memberid) {
        this.memberid = memberid;
    }

    public String getMemberid() {
        return memberid;
    }

    public void setLastname(String lastname) {
        this.lastname = lastname;
    }

    public String getLastname() {
        return lastname;
    }

    @Override
    public String toString() {
        // The labels use lastupdated_human rather than the field name, and unset fields print as
        // the text null. The boolean is quoted like the strings, for example pushnotif = 'false'.
        return "OverViewMemberModel{" +
                        "firstname = '" + firstname + '\'' +
                        ",lastupdated_human = '" + lastupdatedHuman + '\'' +
                        ",pushnotif = '" + pushnotif + '\'' +
                        ",lastupdated = '" + lastupdated + '\'' +
                        ",mobileno = '" + mobileno + '\'' +
                        ",relationship = '" + relationship + '\'' +
                        ",presence = '" + presence + '\'' +
                        ",areacode = '" + areacode + '\'' +
                        ",mac = '" + mac + '\'' +
                        ",rsrank = '" + rsrank + '\'' +
                        ",memberid = '" + memberid + '\'' +
                        ",lastname = '" + lastname + '\'' +
                        "}";
    }
}
