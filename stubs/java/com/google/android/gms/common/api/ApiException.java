// Stand-in for Google Play services' ApiException (com.google.android.gms.common.api): a failed call,
// with the service's status code. As in the real API the message is "<status>: <status message>".
package com.google.android.gms.common.api;

public class ApiException extends Exception
{
    private final int statusCode;

    public ApiException(int statusCode, String statusMessage)
    {
        super(statusCode + ": " + (statusMessage == null ? "" : statusMessage));
        this.statusCode = statusCode;
    }

    public int getStatusCode() { return statusCode; }
}
