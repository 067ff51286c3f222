/*
 * Declares only destroy, fewer methods than Audience Network's Ad.
 */
package com.facebook.ads;

/** Stand-in for Audience Network's Ad: an ad that the app destroys when its screen ends. */
public interface Ad {
    void destroy();
}
