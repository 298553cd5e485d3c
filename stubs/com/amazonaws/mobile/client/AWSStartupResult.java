// Stand-in for the AWS SDK's AWSStartupResult (Cognito sign-in): handed to onComplete when the mobile client is ready.
package com.amazonaws.mobile.client;

public class AWSStartupResult {
}
