package com.lorrelin.object;

/**
 * An id with its display name, such as a guide type or a guide in a filter menu.
 */
public class IntegerStringPair {
    private int integer;
    private String string;

    public IntegerStringPair(int integer, String string) {
        this.integer = integer;
        this.string = string;
    }

    public int getInteger() {
        return integer;
    }

    public String getString() {
        return string;
    }
}
