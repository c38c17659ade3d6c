/*
 * Carries one reading with its reference value into the calibration, as public fields that the
 * constructor copies without checks.
 */
package model;

/**
 * One raw sensor reading with the reference blood glucose it is calibrated against: data number,
 * working and blank current, temperature, index of the reference, the reference (mmol/L) and
 * whether that reference is new.
 */
public class GlucoseCalibrationInput {
    public int minutes;
    public float firstSignal;
    public float secondSignal;
    public float referenceValue;
    public int mode;
    public float scale;
    public boolean startRequested;

    /**
     * Arguments go in order to the fields of the same names; minutes and mode are both int and the
     * four floats sit side by side, so a call with two arguments swapped still compiles.
     */
    public GlucoseCalibrationInput(int minutes, float firstSignal, float secondSignal, float referenceValue,
            int mode, float scale, boolean startRequested) {
        this.minutes = minutes;
        this.firstSignal = firstSignal;
        this.secondSignal = secondSignal;
        this.referenceValue = referenceValue;
        this.mode = mode;
        this.scale = scale;
        this.startRequested = startRequested;
    }
}
