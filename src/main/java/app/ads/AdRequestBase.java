/*
 * Declares an abstract LoadCallback subtype that adds no members.
 */
package app.ads;

import adsdk.LoadCallback;

public abstract class AdRequestBase extends LoadCallback { }
