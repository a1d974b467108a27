// Stand-in for the Fetch download library's Error codes (not served on Maven Central).
package com.liteplaydev.myfetch;

public enum Error { HTTP_NOT_FOUND, REQUEST_NOT_SUCCESSFUL, UNKNOWN_IO_ERROR, FETCH_INSTANCE_IS_CLOSED }
