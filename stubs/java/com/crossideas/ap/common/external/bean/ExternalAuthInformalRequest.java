package com.crossideas.ap.common.external.bean;

/**
 * Stand-in for the governance server's bean library, which can't be had here.
 * This class is an informal external authorization request; it is handled as a formal one.
 */
public class ExternalAuthInformalRequest extends ExternalAuthRequest {
}
