package com.syleria.util.RootShell.exceptions;

/**
 * Exception thrown when ROOT permission was denied
 */
public class RootDeniedException extends Exception {
    /**
     * Fixed so serialized instances stay compatible across class changes.
     */
    private static final long serialVersionUID = -8713947214162841310L;

    public RootDeniedException(String string) {
        super(string);
    }
}
