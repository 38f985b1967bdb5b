package com.crossideas.ap.common.external.enums;

/**
 * Stand-in for the governance server's bean library, which can't be had here.
 * This enum lists the answers that the operator can give to a request, with their action codes.
 */
public enum RequestResponse {

    ACCEPT(1),
    REJECT(2),
    WAITING_SYNCHRONOUS(3),
    WAITING_ASYNCHRONOUS(4);

    /**
     * This field contains the action code of the answer.
     */
    private final int code;

    RequestResponse(int code) {
        this.code = code;
    }

    /**
     * This method finds the answer of an action code.
     * @param code The action code.
     * @return It returns the answer, or null when the code is unknown.
     */
    public static RequestResponse get(int code) {
        for (RequestResponse response : values()) {
            if (response.code == code)
                return response;
        }
        return null;
    }
}
