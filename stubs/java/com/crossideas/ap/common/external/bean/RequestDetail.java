package com.crossideas.ap.common.external.bean;

/**
 * Stand-in for the governance server's bean library, which can't be had here.
 * This class holds the details of one external authorization request.
 */
public class RequestDetail {

    /**
     * This field contains the identifier of the request.
     */
    private Long requestId;

    /**
     * This field contains the token that the server asks back when the request is completed.
     */
    private String authorizationToken;

    /**
     * This constructor is used when the request is read from JSON.
     */
    public RequestDetail() {
    }

    /**
     * This constructor sets the token of the request.
     * @param authorizationToken The token, or null when there is none.
     */
    public RequestDetail(String authorizationToken) {
        this.authorizationToken = authorizationToken;
    }

    public Long getRequestId() {
        return requestId;
    }

    public void setRequestId(Long requestId) {
        this.requestId = requestId;
    }

    public String getAuthorizationToken() {
        return authorizationToken;
    }

    public void setAuthorizationToken(String authorizationToken) {
        this.authorizationToken = authorizationToken;
    }
}
