/*
 * Three-state enum: IDLE, PRESSED, RELEASING. No transitions are defined in this file.
 */
package app.voice;

public enum PressState {

    IDLE,

    PRESSED,

    RELEASING
}
