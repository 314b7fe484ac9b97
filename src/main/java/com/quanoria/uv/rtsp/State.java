package com.quanoria.uv.rtsp;

/**
 * RTSP states. A connection moves between DISCONNECTED and INIT; a session moves from INIT to
 * READY (after SETUP) and then to PLAYING or RECORDING.
 */
public enum State {
    DISCONNECTED,
    INIT,
    READY,
    PLAYING,
    RECORDING
}
