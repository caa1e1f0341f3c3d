package com.siemens.mp.game;

/**
 * Stand-in for the Siemens phone's backlight API, which the emulator does not have. There is no
 * backlight to switch here, so the call does nothing.
 */
public class Light
{
    public static void setLightOn()
    {
    }
}
