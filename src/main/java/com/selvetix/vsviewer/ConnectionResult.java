/*
 * Carries the outcome of a connection attempt as a public result code plus the decoded frame width
 * and height; every failure constant below is negative except the 401 alternative for
 * unauthorized.
 */
package com.selvetix.vsviewer;

public class ConnectionResult
{
    /**
     * Defaults to success, so a failure has to be set explicitly by whoever fills in the result.
     */
    public int resultCode = RESULT_CODE_OK;
    public int decodeWidth;
    public int decodeHeight;

    public static final int RESULT_CODE_OK = 0;
    public static final int RESULT_CODE_ERROR_NIL_RTSPCLIENT = -996;
    public static final int RESULT_CODE_ERROR_WAITTASKSTOP_TIMEOUT = -993;
    public static final int RESULT_CODE_ERROR_CONNECT_REFUSED = -998;
    public static final int RESULT_CODE_ERROR_BAD_PORT = -997;
    public static final int RESULT_CODE_ERROR_UNAUTHORIZED = -995;
    public static final int RESULT_CODE_ERROR_UNAUTHORIZED_ALTERNATIVE = 401;
    public static final int RESULT_CODE_ERROR_INITRTSPCLIENT = -994;
    public static final int RESULT_CODE_ERROR_SETUP_RTSPCLIENT = -999;
    public static final int This_Account_Can_NOT_See_The_Channel = -1000;
}
