package com.syridex.hikayate;

/**
 * How the audio screens play their tracks.
 */
enum PlayerType {
    STREAM
}
