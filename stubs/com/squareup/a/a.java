package com.squareup.a;

/**
 * Stand-in for the third-party library handle that AndromoApplication keeps; it does nothing.
 */
public class a {
    public static final a a = new a();
}
