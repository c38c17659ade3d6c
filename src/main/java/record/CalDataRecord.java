/*
 * Holds one stored calibration row as it was read back, exposing its cycle, data number, time,
 * glucose value and state through getters, and rebuilding the full calibration state with
 * getCalParams. The constructor takes the row's columns by position and keeps the measured columns
 * and the state columns. getCalParams then copies each kept column into one CalParams slot, so the
 * row and the state object must always change together.
 */
package record;

import model.CalParams;

/**
 * One stored calibration row of a CGM cycle: the raw reading it was computed from (number and time),
 * the reference blood glucose it used, and the calibration state after it. The glucose result
 * (sgNoiseRemove) is in mmol/L.
 */
public class CalDataRecord {
    private int cycleId;
    private int rawDataNo;
    private long rawDataTime;
    private float operatingCurrent;
    private float blankCurrent;
    private float temperature;
    private float sgNoiseRemove;
    private float userBg;
    private int indexOfBg;
    private float temGlu;
    private int sensorState;
    private float k0;
    private float tbDelta;
    private float iwTemp;
    private float ibTemp;
    private float temp0;
    private float iwTempLast;
    private float ibTempLast;
    private float iwDeltaLast;
    private float ibDeltaLast;
    private float ibIir;
    private float b;
    private float iwBi;
    private float k1;
    private float k;
    private float iwIir;
    private float iwCount;
    private float sgT;
    private float sgNoiseRemoveTMinusOne;
    private float sgTMinusOne;
    private float iwDelta;
    private float ibDelta;
    private float ibIir3;
    private float ibAverager;
    private float k2;

    /**
     * The 39 parameters are positional and most are float, so a call with two columns swapped
     * still compiles and quietly corrupts the restored state.
     */
    public CalDataRecord(int id, int cycleId, int rawDataId, int rawDataNo, long rawDataTime, int refBgId, long refBgTime,
            float operatingCurrent, float blankCurrent, float temperature, float sgNoiseRemove,
            float userBg, int indexOfBg, float temGlu, int sensorState, float k0, float tbDelta,
            float iwTemp, float ibTemp, float temp0, float iwTempLast, float ibTempLast, float iwDeltaLast,
            float ibDeltaLast, float ibIir, float b, float iwBi, float k1, float k, float iwIir,
            float iwCount, float sgT, float sgNoiseRemoveTMinusOne, float sgTMinusOne, float iwDelta,
            float ibDelta, float ibIir3, float ibAverager, float k2) {
        this.cycleId = cycleId;
        this.rawDataNo = rawDataNo;
        this.rawDataTime = rawDataTime;
        this.operatingCurrent = operatingCurrent;
        this.blankCurrent = blankCurrent;
        this.temperature = temperature;
        this.sgNoiseRemove = sgNoiseRemove;
        this.userBg = userBg;
        this.indexOfBg = indexOfBg;
        this.temGlu = temGlu;
        this.sensorState = sensorState;
        this.k0 = k0;
        this.tbDelta = tbDelta;
        this.iwTemp = iwTemp;
        this.ibTemp = ibTemp;
        this.temp0 = temp0;
        this.iwTempLast = iwTempLast;
        this.ibTempLast = ibTempLast;
        this.iwDeltaLast = iwDeltaLast;
        this.ibDeltaLast = ibDeltaLast;
        this.ibIir = ibIir;
        this.b = b;
        this.iwBi = iwBi;
        this.k1 = k1;
        this.k = k;
        this.iwIir = iwIir;
        this.iwCount = iwCount;
        this.sgT = sgT;
        this.sgNoiseRemoveTMinusOne = sgNoiseRemoveTMinusOne;
        this.sgTMinusOne = sgTMinusOne;
        this.iwDelta = iwDelta;
        this.ibDelta = ibDelta;
        this.ibIir3 = ibIir3;
        this.ibAverager = ibAverager;
        this.k2 = k2;
    }

    public int getCycleId() {
        return this.cycleId;
    }

    public int getRawDataNo() {
        return this.rawDataNo;
    }

    public long getTimestamp() {
        return this.rawDataTime;
    }

    /**
     * The noise-removed glucose, the same number that getCalParams puts into result.
     */
    public float getValue() {
        return this.sgNoiseRemove;
    }

    public int getStatus() {
        return this.sensorState;
    }

    /**
     * A new state each call, since the calibration updates the state it is given in place.
     */
    public CalParams getCalParams() {
        CalParams params = new CalParams();
        // minutes takes the data number, not rawDataTime.
        params.minutes = this.rawDataNo;
        params.firstSignal = this.operatingCurrent;
        params.secondSignal = this.blankCurrent;
        // referenceValue takes temperature, scale takes userBg and mode takes indexOfBg. The
        // pairing does not follow the names, so check both sides before moving a column.
        params.referenceValue = this.temperature;
        params.mode = this.indexOfBg;
        params.scale = this.userBg;
        // step takes sensorState, the same number that getStatus returns.
        params.step = this.sensorState;
        // previousWeight comes from k2, while k0, k1 and k fill baseWeight, referenceWeight and
        // weight further down.
        params.previousWeight = this.k2;
        params.trend = this.tbDelta;
        params.correctedFirst = this.iwTemp;
        params.correctedSecond = this.ibTemp;
        params.baselineReference = this.temp0;
        params.lastCorrectedFirst = this.iwTempLast;
        params.lastCorrectedSecond = this.ibTempLast;
        params.lastLimitedFirst = this.iwDeltaLast;
        params.lastLimitedSecond = this.ibDeltaLast;
        params.limitedFirst = this.iwDelta;
        params.limitedSecond = this.ibDelta;
        // The two smoothed slots take iwIir and ibIir; ibIir3 and ibAverager go to recentAverage
        // and historyAverage instead.
        params.smoothedFirst = this.iwIir;
        params.smoothedSecond = this.ibIir;
        params.initialOffset = this.b;
        params.decayedOffset = this.iwBi;
        params.weight = this.k;
        params.baseWeight = this.k0;
        params.referenceWeight = this.k1;
        params.netSignal = this.iwCount;
        // rawResult takes temGlu, and limitedResult and lastLimitedResult take sgT and
        // sgTMinusOne.
        params.rawResult = this.temGlu;
        params.limitedResult = this.sgT;
        params.lastLimitedResult = this.sgTMinusOne;
        // smoothedResult takes the earlier noise-removed value and result takes the current one,
        // so a restored state's result equals getValue().
        params.smoothedResult = this.sgNoiseRemoveTMinusOne;
        params.result = this.sgNoiseRemove;
        params.recentAverage = this.ibIir3;
        params.historyAverage = this.ibAverager;
        return params;
    }
}
