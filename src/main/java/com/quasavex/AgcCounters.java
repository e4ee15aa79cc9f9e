package com.quasavex;

/**
 * What the cameras count and report for automatic gain control (CDCamera.getAGCMode): the frames
 * seen, those seen in MODE2, and the last sensitivity, exposure time and compensation.
 */
class AgcCounters {

    private static final AgcCounters instance = new AgcCounters();

    int frameCount;
    int mode2FrameCount;
    int sensitivity;
    long exposureTime;
    int exposureCompensation;

    static AgcCounters getInstance() {
        return instance;
    }
}
