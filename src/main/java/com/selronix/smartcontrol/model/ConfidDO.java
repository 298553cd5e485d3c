/*
 * Maps one item of the DynamoDB table hag_config to a bean. Annotations on the getters bind each
 * property to its attribute name, and the DynamoDB mapper fills an instance through the setters.
 */
package com.selronix.smartcontrol.model;

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBAttribute;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBHashKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBTable;

@DynamoDBTable(tableName = "hag_config")
public class ConfidDO {
    private String _hostname;
    private String _userID;

    /**
     * user_id is the hash key and there is no range key, so each user_id identifies at most one
     * item and one stored hostname.
     */
    @DynamoDBAttribute(attributeName = "user_id")
    @DynamoDBHashKey(attributeName = "user_id")
    public String get_userID() {
        return _userID;
    }

    public void set_userID(String _userID) {
        this._userID = _userID;
    }

    @DynamoDBAttribute(attributeName = "hostname")
    public String get_hostname() {
        return _hostname;
    }

    public void set_hostname(String _hostname) {
        this._hostname = _hostname;
    }

}
