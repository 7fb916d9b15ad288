/*
 * Player kinds; STREAM is the only value.
 */
package com.pelvario.chinesenew.yearsong;

public enum PlayerType {
    STREAM
}
