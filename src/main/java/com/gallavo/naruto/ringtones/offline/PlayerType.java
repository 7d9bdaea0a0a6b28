/*
 * Lists the ways audio can be played; there is only one.
 */
package com.gallavo.naruto.ringtones.offline;

/** How the screens' audio is played; streaming through the playback service is the only way. */
public enum PlayerType {
    STREAM
}
