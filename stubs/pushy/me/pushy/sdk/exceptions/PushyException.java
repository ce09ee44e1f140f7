/*
 * Stand-in for the Pushy SDK's exception, thrown when registration fails (see Pushy.java).
 */
package me.pushy.sdk.exceptions;

public class PushyException extends Exception {

    public PushyException(String message) {
        super(message);
    }
}
