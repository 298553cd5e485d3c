// Stand-in for the DynamoDB document API's Table (the cloud table): a type only; the app declares a field of it and never uses it.
package com.amazonaws.mobileconnectors.dynamodbv2.document;

public class Table {
}
