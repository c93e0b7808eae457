/*
 * Lists the ways tracks are played; STREAM is the only one.
 */
package com.velnevik.Gema.Takbir.Idul.Fitri.Offline;

/**
 * How tracks are played; STREAM is code 0 of the PLAYER_TYPE extra.
 */
public enum PlayerType {
    STREAM
}
