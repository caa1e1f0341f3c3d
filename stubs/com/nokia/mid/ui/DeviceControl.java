package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia device control. The emulator has no vibration motor, so the call does
 * nothing.
 */
public class DeviceControl
{
    public static void startVibra(int frequency, long duration)
    {
    }
}
