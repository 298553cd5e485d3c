/*
 * Serializable bean for one device in a room view. It holds an id and name, brightness, hue,
 * saturation, toggle and speed values, a separate index string for four of those values, lock and
 * remote type strings, and two boolean flags. Fields are declared among the accessors rather than
 * at the top, and each getter and setter pair only returns or stores its one field.
 */
package com.selronix.smartcontrol.model;

import java.io.Serializable;

public class RoomDetailDeviceModel implements Serializable {

    public String getID() {
        return ID;
    }

    public void setID(String ID) {
        this.ID = ID;
    }


    public String getName() {
        return Name;
    }

    public void setName(String Name) {
        this.Name = Name;
    }


    public String getHagBinary() {
        return HagBinary;
    }

    public void setHagBinary(String HagBinary) {
        this.HagBinary = HagBinary;
    }

    public String getHagColor() {
        return HagColor;
    }

    public void setHagColor(String HagColor) {
        this.HagColor = HagColor;
    }

    public String getBrightness() {
        return brightness;
    }

    public void setBrightness(String brightness) {
        this.brightness = brightness;
    }

    public String getHue() {
        return hue;
    }
    public void setHue(String hue) {
        this.hue = hue;
    }
    public String getSaturation() {
        return saturation;
    }

    public void setSaturation(String saturation) {
        this.saturation = saturation;
    }

    /**
     * Every string here starts empty except LastActiveEpoch, which stays null until
     * setLastActiveEpoch is called, so callers reading it must allow for null.
     */
    private String ID = "", Name = "", HagBinary = "",HagColor = "", brightness = "", hue = "", saturation = "", LastActiveEpoch, toggleValue = "";
    /**
     * Defaults to false. isType17 and setType17 follow bean naming for a boolean property called
     * type17.
     */
    private boolean isType17 ;

    public boolean isType17() {
        return isType17;
    }

    public void setType17(boolean type17) {
        isType17 = type17;
    }
    public String getLastActiveEpoch() {
        return LastActiveEpoch;
    }

    public void setLastActiveEpoch(String LastActiveEpoch) {
        this.LastActiveEpoch = LastActiveEpoch;
    }


    public String getToggleValue() {
        return toggleValue;
    }

    public void setToggleValue(String toggleValue) {
        this.toggleValue = toggleValue;
    }

    public String getBrightnessIndex() {
        return BrightnessIndex;
    }

    public void setBrightnessIndex(String brightnessIndex) {
        BrightnessIndex = brightnessIndex;
    }

    public String getHueIndex() {
        return hueIndex;
    }
    public void setHueIndex(String hueIndex) {
        this.hueIndex = hueIndex;
    }
    public String getSaturationIndex() {
        return saturationIndex;
    }

    public void setSaturationIndex(String saturationIndex) {
        this.saturationIndex = saturationIndex;
    }

    public String getToggleIndex() {
        return toggleIndex;
    }

    public void setToggleIndex(String toggleIndex) {
        this.toggleIndex = toggleIndex;
    }

    /**
     * The index strings are held apart from the values they pair with. Updating a value such as
     * brightness therefore leaves BrightnessIndex unchanged.
     */
    private String BrightnessIndex = "",hueIndex = "",saturationIndex = "",toggleIndex = "";
    public String getDidx() {
        return didx;
    }

    public void setDidx(String didx) {
        this.didx = didx;
    }

    /**
     * Unlike most string fields, didx has no initializer and is null until set.
     */
    private String didx;

    public String getRemoteType() {
        return remoteType;
    }

    public void setRemoteType(String remoteType) {
        this.remoteType = remoteType;
    }

    private String remoteType = "";

    private String speedValue = "";
    public String getSpeedValue() {
        return speedValue;
    }

    public void setSpeedValue(String speedValue) {
        this.speedValue = speedValue;
    }
    private String lockType = "" ;

    public String getLockType() {
        return lockType;
    }

    public void setLockType(String lockType) {
        this.lockType = lockType;
    }
    /**
     * The accessors use the get prefix and the name ActionType, so bean tools see a property named
     * actionType, not isActType.
     */
    private boolean isActType = false;
    public void setActionType(boolean isAct) {
        isActType = isAct;
    }

    public boolean getActionType() {
        return isActType;
    }
}
