/*
 * Callback a caller passes to DatabaseAccess to hear the outcome of the hostname lookup.
 */
package com.selronix.smartcontrol.iclasses;

public interface AmazonLoginListener {
    void onSuccess();
    void onFailure();
}
