package com.pelvario.chinesenew.yearsong;

/**
 * Type of the screens' cache task field, which they only ever set to null.
 */
public class CacheLoader {
}
