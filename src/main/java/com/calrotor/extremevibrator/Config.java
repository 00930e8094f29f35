package com.calrotor.extremevibrator;

/**
 * Build-time constants; DashboardTest checks the power switch animation against
 * animation_duration.
 */
public class Config {

    //true turns every ad off while the app is being tested by its developers
    public static final boolean DEVELOPER_APP_TEST_MODE = false;

    //duration in ms of the power switch rotation on start
    public static final int animation_duration = 1500;
}
