package com.crossideas.ap.common.external.bean;

/**
 * Stand-in for the governance server's bean library, which can't be had here.
 * This class is a formal external authorization request, as the server sends it.
 */
public class ExternalAuthRequest {

    /**
     * This field contains the details of the request.
     */
    private RequestDetail request;

    /**
     * This field contains the realm that the request comes from.
     */
    private String realm;

    public RequestDetail getRequest() {
        return request;
    }

    public void setRequest(RequestDetail request) {
        this.request = request;
    }

    public String getRealm() {
        return realm;
    }

    public void setRealm(String realm) {
        this.realm = realm;
    }
}
