package renverex.util;

/**
 * Thrown when a native method is invoked and no hook class is available.
 */
public final class AntiHooking$UnknownHookException extends Exception {}
