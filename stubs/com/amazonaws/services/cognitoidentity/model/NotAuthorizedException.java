// Stand-in for Cognito's NotAuthorizedException (a sign-in service): the refusal of a sign-in; the stand-ins never refuse.
package com.amazonaws.services.cognitoidentity.model;

public class NotAuthorizedException extends RuntimeException {
}
