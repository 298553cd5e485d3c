// Stand-in for the AWS SDK's AWSConfiguration (the cloud table's settings): no settings file is read here.
package com.amazonaws.mobile.config;

public class AWSConfiguration {
}
