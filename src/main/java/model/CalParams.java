/*
 * Plain mutable holder with public fields and no logic: CalDataRecord.getCalParams builds a new
 * one on each call from a stored row, and the fields are read and written directly, so any field
 * left unset stays at zero.
 */
package model;

/**
 * One calibration state of the CGM: the reading it was computed from and everything the
 * TrajectoryUpdater carries from one reading to the next. result is the glucose in mmol/L.
 * DeviceDataStore.saveCalData stores it as one TBL_CALDATA row and CalDataRecord.getCalParams
 * reads it back.
 */
public class CalParams {
    /**
     * getCalParams fills minutes from the row's rawDataNo, not from rawDataTime.
     */
    public int minutes;
    public float firstSignal;
    public float secondSignal;
    public float referenceValue;
    public int mode;
    /**
     * getCalParams puts the row's userBg here, and the row's temperature into referenceValue.
     */
    public float scale;
    public int step;
    public float previousWeight;
    public float trend;
    public float correctedFirst;
    public float correctedSecond;
    public float baselineReference;
    public float lastCorrectedFirst;
    public float lastCorrectedSecond;
    public float lastLimitedFirst;
    public float lastLimitedSecond;
    public float limitedFirst;
    public float limitedSecond;
    public float smoothedFirst;
    public float smoothedSecond;
    public float initialOffset;
    public float decayedOffset;
    public float weight;
    public float baseWeight;
    public float referenceWeight;
    public float netSignal;
    public float rawResult;
    public float limitedResult;
    public float lastLimitedResult;
    public float smoothedResult;
    public float result;
    public float recentAverage;
    public float historyAverage;
}
