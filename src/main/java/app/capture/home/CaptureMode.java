/*
 * Enumerates five capture modes as plain constants, with no fields or methods.
 */
package app.capture.home;

public enum CaptureMode {
    SHOT,
    RECORD,
    SNAP_PLUS,
    BURST,
    AUDIO
}
