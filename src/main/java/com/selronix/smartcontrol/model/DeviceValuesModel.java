/*
 * Serializable holder of three package-private strings with no accessors, read and written
 * directly from within the package.
 */
package com.selronix.smartcontrol.model;

import java.io.Serializable;

public class DeviceValuesModel implements Serializable {

    String type;
    String value;
    String didx;

}
