package com.miritix.alanjackson;

/**
 * How the player gets its tracks; the PLAYER_TYPE extra carries the ordinal.
 */
public enum PlayerType {
    STREAM
}
