package com.mirovel.example;

/**
 * The example app turns the SDK's debug and root detection off the way the SDK reads it.
 */
public final class SecurityController {
    /**
     * False turns detection off; the fields are static, so the setting holds for every test.
     */
    public static boolean debugDetection = false;
    public static boolean rootDetection = false;
}
