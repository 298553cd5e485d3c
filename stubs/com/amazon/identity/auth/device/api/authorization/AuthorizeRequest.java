// Stand-in for Login with Amazon's AuthorizeRequest (a sign-in service): names the request context that gets the answer.
package com.amazon.identity.auth.device.api.authorization;

import com.amazon.identity.auth.device.api.workflow.RequestContext;

public class AuthorizeRequest {
    final RequestContext mRequestContext;

    private AuthorizeRequest(RequestContext requestContext) {
        mRequestContext = requestContext;
    }

    public static class Builder {
        private final RequestContext mRequestContext;

        public Builder(RequestContext requestContext) {
            mRequestContext = requestContext;
        }

        public Builder addScopes(Scope... scopes) {
            return this;
        }

        public AuthorizeRequest build() {
            return new AuthorizeRequest(mRequestContext);
        }
    }
}
