package compat;

/**
 * Called before a notification channel is made; nothing needs preparing on this platform level.
 */
public abstract class ChannelHelper {

    public static void prepare() {
    }
}
