package com.talbeza.android.foxit;

/**
 * RuntimeException classes in Foxit API.
 */
public class FoxitRuntimeException extends RuntimeException {

}
