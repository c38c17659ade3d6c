/*
 * Advances a per-reading calibration state machine. Each call copies the new reading into the
 * given CalParams. While the first signal lies strictly between 7 and 300, it then runs the case
 * picked by the step field and returns that same object. A start request sets the step to 1 in
 * mode 1 and to 5 otherwise. In-range readings then move mode 1 through 1, 2, 3, 4 and other modes
 * through 5, 6, 7, 8, where steps 4 and 8 repeat. Later steps correct, rate-limit and smooth both
 * signals, compare a recent second-signal average with the history mean, and divide a net signal
 * by a weight. All memory between calls lives in CalParams, so the caller passes the returned
 * object back in on the next reading.
 */
package app.sim;

import model.CalParams;
import model.GlucoseCalibrationInput;

import java.util.List;

/**
 * Holds no fields: every call works only on its arguments, so one instance can serve any number of
 * separate states.
 */
public class TrajectoryUpdater {

    /**
     * Nothing to set up, since the class keeps no state of its own.
     */
    public TrajectoryUpdater() {

    }

    /**
     * Expects non-null input and currentState. Steps 2 to 8 read three downsampled records, so a
     * shorter list makes get throw IndexOutOfBoundsException. On those steps an empty history
     * divides 0 by 0, leaving historyAverage and trend NaN, which fails every trend > 2 test and
     * takes the no-trend branch.
     */
    public CalParams computeNextState(GlucoseCalibrationInput input, CalParams currentState, List<CalParams> history, List<CalParams> downsampledRecords) {

        // the given state is updated in place and returned
        CalParams outputResult = currentState;

        // These six fields are overwritten before the range check, so they show the latest reading
        // even when the reading is rejected below.
        outputResult.minutes = input.minutes;
        outputResult.firstSignal = input.firstSignal;
        outputResult.secondSignal = input.secondSignal;
        outputResult.referenceValue = input.referenceValue;
        outputResult.mode = input.mode;
        outputResult.scale = input.scale;

        // firstSignal was just copied from the input, so both halves test the same value. A first
        // signal of 7 or less, or 300 or more, skips the step machine and goes to the else branch
        // at the end.
        if (outputResult.firstSignal > 7f && input.firstSignal < 300f) {


            // a start request restarts the step sequence
            if (input.mode == 1) {
                // startRequested is checked on every call, so a caller that leaves it true resets
                // the step each time, and the sequence never gets past step 1 (or step 5).
                if (input.startRequested == true) {
                    outputResult.step = 1;
                }
            } else {
                if (input.startRequested == true) {
                    // Any mode other than 1 enters at step 5, which skips the set-up of step 1.
                    // baselineReference, initialOffset, baseWeight and the last* fields are then
                    // used as they arrive in currentState.
                    outputResult.step = 5;
                }

            }


            // A step outside 1 to 8 matches no case, so only the copied inputs change and result
            // keeps its previous value.
            switch (outputResult.step) {

                case 1:

                    // first step: the current readings become the baseline
                    outputResult.previousWeight = 5f;
                    // previousWeight was just seeded to 5 and trend to 0, so the weight formula
                    // below reduces to (firstSignal - decayedOffset - 10) / scale.
                    outputResult.trend = 0f;

                    // Step 1 uses the raw signals. The baselineReference stored here is what later
                    // steps subtract from referenceValue, so at this very reading that correction
                    // would be zero.
                    outputResult.correctedFirst =  input.firstSignal;

                    outputResult.correctedSecond =  input.secondSignal;

                    outputResult.baselineReference =  input.referenceValue;

                    // Seeding the last-corrected and last-limited values with this reading makes
                    // the first rate limit and the half-and-half smoothing of the next step
                    // compare against it rather than against stale values.
                    outputResult.lastCorrectedFirst =  outputResult.correctedFirst;

                    outputResult.lastCorrectedSecond =  outputResult.correctedSecond;

                    outputResult.lastLimitedFirst =  outputResult.lastCorrectedFirst;

                    outputResult.lastLimitedSecond =  outputResult.lastCorrectedSecond;

                    outputResult.smoothedSecond =  input.secondSignal;

                    // Example: firstSignal 40 and scale 2 give an initial offset of 40 - 10 - 10 =
                    // 20.
                    outputResult.initialOffset =  outputResult.correctedFirst - 10f-input.scale*5f;

                    // the offset decays exponentially during the first 600 minutes
                    if (input.minutes < 600) {
                        // Example: with initialOffset 20, minute 0 gives 20 and minute 100 gives
                        // 20 * exp(-1.2), about 6.0. From 600 minutes on, this block is skipped
                        // and decayedOffset keeps whatever value it already had. For a start at or
                        // after 600 minutes, that is the value carried in by currentState.
                        double minutes = input.minutes;
                        double exponentialDecay = outputResult.initialOffset * Math.exp(-0.012 * minutes);
                        outputResult.decayedOffset = (float) exponentialDecay;
                    }


                    // Continuing the example at minute 0: (40 - 20 - 10 - 0) / 2 gives a weight of
                    // 5. A scale of 0 makes this division infinite or NaN.
                    double weight = (input.firstSignal-outputResult.decayedOffset-2f*outputResult.previousWeight-1.3*outputResult.trend)/input.scale;
                    outputResult.weight = (float) weight;

                    // baseWeight is fixed here and read by step 2 and by the averaging in steps 3
                    // and 7. Step 5 is the only other step that writes it.
                    outputResult.baseWeight = outputResult.weight;

                    outputResult.smoothedFirst = outputResult.correctedFirst;

                    // With the example numbers, 40 - 10 - 20 - 0 gives a net signal of 10. The
                    // seed weight of 5 is used here, not the new weight.
                    outputResult.netSignal = (float) (outputResult.smoothedFirst - 2*outputResult.previousWeight - outputResult.decayedOffset - 1.3*outputResult.trend);

                    // previousWeight is replaced only after the net signal has used the seed of 5.
                    // Swapping these two steps would change the first result.
                    outputResult.previousWeight = outputResult.weight;

                    // Example: 10 / 5 gives 2. The same value seeds the raw, limited, smoothed and
                    // last-limited results, so the ±0.5 limit and the 0.7/0.3 blend of the next
                    // step start from this reading.
                    float value = outputResult.netSignal / outputResult.weight;
                    outputResult.rawResult = value;

                    outputResult.limitedResult = value;

                    outputResult.smoothedResult = value;

                    outputResult.lastLimitedResult = value;

                    outputResult.result = value;


                    // Only result is capped at 25; the four copies above keep the uncapped value.
                    // Both branches advance the step, so a capped reading still moves on to step
                    // 2.
                    if (outputResult.result > 25f) {
                        outputResult.result = 25f;
                        outputResult.step++;
                    } else {
                        outputResult.step++;
                    }

                    break;

                case 2:

                    // correct both signals by the change of the reference value since the baseline
                    double weightl2 = input.firstSignal- 0.025*input.firstSignal*(input.referenceValue - outputResult.baselineReference);
                    // The correction multiplies the signal by 1 - 0.025 * (referenceValue -
                    // baselineReference). A reference 2 above the baseline gives a factor of 0.95,
                    // so 100 becomes 95, while a reference below the baseline raises the signal.
                    outputResult.correctedFirst = (float) weightl2;

                    double weightm2 = input.secondSignal- 0.025*input.secondSignal*(input.referenceValue - outputResult.baselineReference);
                    outputResult.correctedSecond = (float) weightm2;


                    // Same decay as in step 1, recomputed from the stored initialOffset for the
                    // current minute.
                    if (input.minutes < 600) {
                        double minutes = input.minutes;
                        double exponentialDecay = outputResult.initialOffset * Math.exp(-0.012 * minutes);
                        outputResult.decayedOffset = (float) exponentialDecay;
                    }


                    // limit the change against the previous corrected values
                    if ((outputResult.correctedFirst - outputResult.lastCorrectedFirst) > 3) {
                        // Example: lastCorrectedFirst 40 with correctedFirst 45 gives 43, with 36
                        // gives 37, and anything within 3 passes through unchanged. The second
                        // signal below uses a band of 2 instead of 3.
                        outputResult.limitedFirst = outputResult.lastCorrectedFirst + 3f;
                    } else if ((outputResult.lastCorrectedFirst - outputResult.correctedFirst) > 3) {
                        outputResult.limitedFirst = outputResult.lastCorrectedFirst - 3f;
                    } else {
                        outputResult.limitedFirst = outputResult.correctedFirst;
                    }


                    if ((outputResult.correctedSecond - outputResult.lastCorrectedSecond) > 2) {
                        outputResult.limitedSecond = outputResult.lastCorrectedSecond + 2f;
                    } else if ((outputResult.lastCorrectedSecond - outputResult.correctedSecond) > 2) {
                        outputResult.limitedSecond = outputResult.lastCorrectedSecond - 2f;
                    } else {
                        outputResult.limitedSecond = outputResult.correctedSecond;
                    }

                    // The unclamped corrected values become the next reference. A large jump is
                    // therefore clamped only on the reading where it appears, and the following
                    // reading is compared with the jumped value.
                    outputResult.lastCorrectedFirst = outputResult.correctedFirst;
                    outputResult.lastCorrectedSecond = outputResult.correctedSecond;


                    // Each smoothed signal is the mean of this reading's limited value and the
                    // previous one. The last-limited fields must be read here before they are
                    // overwritten just below.
                    outputResult.smoothedFirst = (float) (outputResult.limitedFirst*0.5+outputResult.lastLimitedFirst*0.5);

                    outputResult.smoothedSecond = (float) (outputResult.limitedSecond*0.5+outputResult.lastLimitedSecond*0.5);

                    outputResult.lastLimitedFirst = outputResult.limitedFirst;
                    outputResult.lastLimitedSecond = outputResult.limitedSecond;


                    // Only the first three downsampled records are read, and only their
                    // secondSignal.
                    outputResult.recentAverage = (downsampledRecords.get(0).secondSignal + downsampledRecords.get(1).secondSignal + downsampledRecords.get(2).secondSignal) / 3;

                    outputResult.historyAverage = 0f;
                    // Mean of secondSignal over the whole history list.
                    for (int m = 0; m < history.size(); m++) {
                        outputResult.historyAverage += history.get(m).secondSignal;
                    }
                    outputResult.historyAverage = outputResult.historyAverage / history.size();

                    // A positive trend means the recent second-signal average sits above the
                    // history mean. Only a trend above 2 feeds into the weight and net signal, as
                    // a subtraction of 1.3 * trend, so a trend of 4 removes 5.2.
                    outputResult.trend = outputResult.recentAverage - outputResult.historyAverage;


                    if (outputResult.trend > 2f) {

                        // The weight here subtracts twice baseWeight, while the net signal below
                        // subtracts twice previousWeight. Right after step 1 both hold the same
                        // number.
                        double weightl3 = outputResult.correctedFirst - outputResult.decayedOffset - 2*outputResult.baseWeight - 1.3*outputResult.trend;
                        double weightl4 = weightl3/input.scale;
                        outputResult.weight = (float) weightl4;
                        // referenceWeight is the divisor for this step's result and one of the
                        // three terms averaged in steps 3 and 7.
                        outputResult.referenceWeight = outputResult.weight;

                        double weightx3 = outputResult.smoothedFirst - 2*outputResult.previousWeight - outputResult.decayedOffset - 1.3*outputResult.trend;
                        outputResult.netSignal = (float) weightx3;

                    } else {

                        double weightl3 = outputResult.correctedFirst - outputResult.decayedOffset - 2*outputResult.baseWeight;
                        double weightl4 = weightl3/input.scale;
                        outputResult.weight = (float) weightl4;
                        outputResult.referenceWeight = outputResult.weight;

                        double weightx3 = outputResult.smoothedFirst - 2*outputResult.previousWeight - outputResult.decayedOffset;
                        outputResult.netSignal = (float) weightx3;

                    }

                    // This weight becomes the previousWeight that step 3 uses in its net signal
                    // and its no-trend estimate.
                    outputResult.previousWeight = outputResult.weight;



                    // Dividing by referenceWeight gives the same number as dividing by weight,
                    // since both were set from one value above. value is the float declared in
                    // step 1, reused through the shared switch scope.
                    value = outputResult.netSignal / outputResult.referenceWeight;
                    outputResult.rawResult = value;

                    outputResult.limitedResult = value;

                    //check inconsistency
                    if ((outputResult.limitedResult - outputResult.lastLimitedResult) > 0.5) {
                        // Example: lastLimitedResult 2.0 with a raw value of 3.0 gives 2.5, and
                        // with 1.2 gives 1.5. The limit is taken against the previous limited
                        // result, not the previous output.
                        outputResult.limitedResult = outputResult.lastLimitedResult + 0.5f;
                    } else if ((outputResult.lastLimitedResult - outputResult.limitedResult) > 0.5) {
                        outputResult.limitedResult = outputResult.lastLimitedResult - 0.5f;
                    }


                    // Example: limited 2.5 and previous smoothedResult 2.0 give 0.7 * 2.5 + 0.3 *
                    // 2.0 = 2.35. smoothedResult takes this blend before the cap below, so an
                    // uncapped value carries into the next blend.
                    outputResult.result = 0.7f*outputResult.limitedResult+ 0.3f*outputResult.smoothedResult;
                    outputResult.smoothedResult = outputResult.result;

                    outputResult.lastLimitedResult = outputResult.limitedResult;


                    // Moves step 2 on to step 3 whether or not the cap applies.
                    if (outputResult.result > 25f) {
                        outputResult.result = 25f;
                        outputResult.step++;
                    } else {
                        outputResult.step++;
                    }

                    break;

                case 3:
                // Steps 3 and 7 share this code. A counter of 3 advances to 4, and 7 advances to
                // 8.
                case 7:

                    double weightl5 = input.firstSignal- 0.025*input.firstSignal*(input.referenceValue - outputResult.baselineReference);
                    outputResult.correctedFirst = (float) weightl5;

                    double weightm5 = input.secondSignal- 0.025*input.secondSignal*(input.referenceValue - outputResult.baselineReference);
                    outputResult.correctedSecond = (float) weightm5;

                    if (input.minutes < 600) {
                        double minutes = input.minutes;
                        double exponentialDecay = outputResult.initialOffset * Math.exp(-0.012 * minutes);
                        outputResult.decayedOffset = (float) exponentialDecay;
                    }

                    // Here the recent average is taken before the rate limits, unlike step 2. The
                    // limits do not read it, so the order does not change the outcome.
                    outputResult.recentAverage = (downsampledRecords.get(0).secondSignal + downsampledRecords.get(1).secondSignal + downsampledRecords.get(2).secondSignal) / 3;


                    if ((outputResult.correctedFirst - outputResult.lastCorrectedFirst) > 3) {
                        outputResult.limitedFirst = outputResult.lastCorrectedFirst + 3f;
                    } else if ((outputResult.lastCorrectedFirst - outputResult.correctedFirst) > 3) {
                        outputResult.limitedFirst = outputResult.lastCorrectedFirst - 3f;
                    } else {
                        outputResult.limitedFirst = outputResult.correctedFirst;
                    }


                    if ((outputResult.correctedSecond - outputResult.lastCorrectedSecond) > 2) {
                        outputResult.limitedSecond = outputResult.lastCorrectedSecond + 2f;
                    } else if ((outputResult.lastCorrectedSecond - outputResult.correctedSecond) > 2) {
                        outputResult.limitedSecond = outputResult.lastCorrectedSecond - 2f;
                    } else {
                        outputResult.limitedSecond = outputResult.correctedSecond;
                    }

                    outputResult.lastCorrectedFirst = outputResult.correctedFirst;
                    outputResult.lastCorrectedSecond = outputResult.correctedSecond;

                    outputResult.smoothedFirst = (float) (outputResult.limitedFirst*0.5+outputResult.lastLimitedFirst*0.5);

                    outputResult.smoothedSecond = (float) (outputResult.limitedSecond*0.5+outputResult.lastLimitedSecond*0.5);

                    outputResult.lastLimitedFirst = outputResult.limitedFirst;
                    outputResult.lastLimitedSecond = outputResult.limitedSecond;



                    outputResult.historyAverage = 0f;
                    for (int m = 0; m < history.size(); m++) {
                        outputResult.historyAverage += history.get(m).secondSignal;
                    }
                    outputResult.historyAverage = outputResult.historyAverage / history.size();

                    outputResult.trend = outputResult.recentAverage - outputResult.historyAverage;


                    // the new weight is averaged with the base and reference weights
                    if (outputResult.trend > 2f) {

                        double weightl6 = outputResult.correctedFirst - outputResult.decayedOffset;
                        // The time factor 2 + 0.1 * (minutes / 480) grows with elapsed time:
                        // minute 0 gives 2, 480 gives 2.1 and 960 gives 2.2. In this trend branch
                        // it multiplies referenceWeight, while the other branch multiplies
                        // previousWeight.
                        double weightl7 =  (2+0.1*(input.minutes / 480))*outputResult.referenceWeight;
                        double temp = (weightl6-weightl7-1.3*outputResult.trend)/input.scale;
                        double weightl8 =  outputResult.referenceWeight + outputResult.baseWeight + (float) temp;
                        // Example: referenceWeight 5, baseWeight 5 and a fresh estimate of 8
                        // average to 6, so one reading moves the weight by only a third of its own
                        // deviation.
                        double weightl9 =  weightl8*1.0/3;
                        outputResult.weight = (float) (weightl9);

                        // The net signal uses previousWeight, which still holds the weight from
                        // the preceding step until it is replaced below.
                        double weightx6 = outputResult.smoothedFirst - (2+0.1*(input.minutes / 480))*outputResult.previousWeight;
                        weightx6 = weightx6 - outputResult.decayedOffset - 1.3*outputResult.trend;
                        outputResult.netSignal = (float) (weightx6*1.0);

                    } else {

                        double weightl6 = outputResult.correctedFirst - outputResult.decayedOffset;
                        // weight is the double declared in step 1. Java case blocks share one
                        // scope, so it is reassigned here, not redeclared.
                        weight = outputResult.referenceWeight + outputResult.baseWeight + (float) ((weightl6 - (2+0.1*(input.minutes / 480))*outputResult.previousWeight) / input.scale);
                        weight = weight*1.0/3;
                        outputResult.weight = (float) weight;

                        double weightx6 =  (2+0.1*(input.minutes / 480))*outputResult.previousWeight;
                        double weightx5 =  (outputResult.smoothedFirst - weightx6 - outputResult.decayedOffset);
                        outputResult.netSignal = (float) (weightx5*1.0);

                    }


                    // The averaged weight becomes the previousWeight read by step 4 or 8, which
                    // never rewrite it.
                    outputResult.previousWeight = outputResult.weight;

                    // Unlike step 2, the divisor is the averaged weight, not referenceWeight,
                    // which keeps its value from step 2 or step 6.
                    value = outputResult.netSignal / outputResult.weight;
                    outputResult.rawResult = value;
                    outputResult.limitedResult = value;

                    //check inconsistency
                    if ((outputResult.limitedResult - outputResult.lastLimitedResult) > 0.5) {
                        outputResult.limitedResult = outputResult.lastLimitedResult + 0.5f;
                    } else if ((outputResult.lastLimitedResult - outputResult.limitedResult) > 0.5) {
                        outputResult.limitedResult = outputResult.lastLimitedResult - 0.5f;
                    }


                    outputResult.result = 0.7f*outputResult.limitedResult+ 0.3f*outputResult.smoothedResult;
                    outputResult.smoothedResult = outputResult.result;

                    outputResult.lastLimitedResult = outputResult.limitedResult;


                    // Moves step 3 to 4 or step 7 to 8 whether or not the cap applies.
                    if (outputResult.result > 25f) {
                        outputResult.result = 25f;
                        outputResult.step++;
                    } else {
                        outputResult.step++;
                    }

                    break;

                case 4:
                // Steps 4 and 8 are the steady state. weight, previousWeight, baseWeight and
                // referenceWeight stay as step 3 or 7 left them. The counter is not advanced, so
                // every later in-range reading runs this case until a start request resets the
                // step.
                case 8:

                    double weightl10 = input.firstSignal- 0.025*input.firstSignal*(input.referenceValue - outputResult.baselineReference);
                    outputResult.correctedFirst = (float) weightl10;

                    double weightm10 = input.secondSignal- 0.025*input.secondSignal*(input.referenceValue - outputResult.baselineReference);
                    outputResult.correctedSecond = (float) weightm10;

                    if (input.minutes < 600) {
                        double minutes = input.minutes;
                        double exponentialDecay = outputResult.initialOffset * Math.exp(-0.012 * minutes);
                        outputResult.decayedOffset = (float) exponentialDecay;
                    }

                    if ((outputResult.correctedFirst - outputResult.lastCorrectedFirst) > 3) {
                        outputResult.limitedFirst = outputResult.lastCorrectedFirst + 3f;
                    } else if ((outputResult.lastCorrectedFirst - outputResult.correctedFirst) > 3) {
                        outputResult.limitedFirst = outputResult.lastCorrectedFirst - 3f;
                    } else {
                        outputResult.limitedFirst = outputResult.correctedFirst;
                    }


                    if ((outputResult.correctedSecond - outputResult.lastCorrectedSecond) > 2) {
                        outputResult.limitedSecond = outputResult.lastCorrectedSecond + 2f;
                    } else if ((outputResult.lastCorrectedSecond - outputResult.correctedSecond) > 2) {
                        outputResult.limitedSecond = outputResult.lastCorrectedSecond - 2f;
                    } else {
                        outputResult.limitedSecond = outputResult.correctedSecond;
                    }

                    outputResult.lastCorrectedFirst = outputResult.correctedFirst;
                    outputResult.lastCorrectedSecond = outputResult.correctedSecond;


                    outputResult.smoothedFirst = (float) (outputResult.limitedFirst*0.5+outputResult.lastLimitedFirst*0.5);

                    outputResult.smoothedSecond = (float) (outputResult.limitedSecond*0.5+outputResult.lastLimitedSecond*0.5);

                    outputResult.lastLimitedFirst = outputResult.limitedFirst;
                    outputResult.lastLimitedSecond = outputResult.limitedSecond;


                    outputResult.recentAverage = (downsampledRecords.get(0).secondSignal + downsampledRecords.get(1).secondSignal + downsampledRecords.get(2).secondSignal) / 3;

                    outputResult.historyAverage = 0f;
                    for (int l = 0; l < history.size(); l++) {
                        outputResult.historyAverage += history.get(l).secondSignal;
                    }

                    outputResult.historyAverage = outputResult.historyAverage / history.size();


                    outputResult.trend = outputResult.recentAverage - outputResult.historyAverage;


                    // the weight is kept from the previous step
                    if (outputResult.trend > 2f) {

                        // The time factor still grows with minutes while previousWeight stays
                        // fixed, so the subtracted term keeps rising. For example, a
                        // previousWeight of 5 costs 10 at minute 0 and 11 at minute 960.
                        double weightx6 =  (2+0.1*(input.minutes / 480))*outputResult.previousWeight;
                        outputResult.netSignal = (float) (outputResult.smoothedFirst - weightx6 - outputResult.decayedOffset - 1.3*outputResult.trend);

                    } else {

                        double weightx6 =  (2+0.1*(input.minutes / 480))*outputResult.previousWeight;
                        double weightx7 =  outputResult.smoothedFirst - weightx6 - outputResult.decayedOffset;
                        outputResult.netSignal = (float) (weightx7*1.0);

                    }

                    // The divisor is the stored weight, which equals previousWeight as set by step
                    // 3 or 7.
                    value = outputResult.netSignal / outputResult.weight;
                    outputResult.rawResult = value;
                    outputResult.limitedResult = value;

                    //check inconsistency
                    if ((outputResult.limitedResult - outputResult.lastLimitedResult) > 0.5) {
                        outputResult.limitedResult = outputResult.lastLimitedResult + 0.5f;
                    } else if ((outputResult.lastLimitedResult - outputResult.limitedResult) > 0.5) {
                        outputResult.limitedResult = outputResult.lastLimitedResult - 0.5f;
                    }


                    outputResult.result = 0.7f*outputResult.limitedResult+ 0.3f*outputResult.smoothedResult;
                    outputResult.smoothedResult = outputResult.result;

                    outputResult.lastLimitedResult = outputResult.limitedResult;


                    // this step repeats without advancing
                    if (outputResult.result > 25f) {
                        // Only result is capped; smoothedResult and lastLimitedResult above keep
                        // the uncapped and limited values, and the step stays where it is.
                        outputResult.result = 25f;
                    }


                    break;


                // Step 5 is the entry point for modes other than 1. It follows the path of step 2
                // but subtracts the time-scaled previousWeight instead of twice baseWeight, and it
                // rewrites baseWeight, which step 7 then averages.
                case 5:

                    // weightl2 and weightm2 are the doubles declared in step 2, reused through the
                    // shared switch scope.
                    weightl2 = input.firstSignal- 0.025*input.firstSignal*(input.referenceValue - outputResult.baselineReference);
                    outputResult.correctedFirst = (float) weightl2;

                    weightm2 = input.secondSignal- 0.025*input.secondSignal*(input.referenceValue - outputResult.baselineReference);
                    outputResult.correctedSecond = (float) weightm2;


                    if (input.minutes < 600) {
                        double minutes = input.minutes;
                        double exponentialDecay = outputResult.initialOffset * Math.exp(-0.012 * minutes);
                        outputResult.decayedOffset = (float) exponentialDecay;
                    }


                    if ((outputResult.correctedFirst - outputResult.lastCorrectedFirst) > 3) {
                        outputResult.limitedFirst = outputResult.lastCorrectedFirst + 3f;
                    } else if ((outputResult.lastCorrectedFirst - outputResult.correctedFirst) > 3) {
                        outputResult.limitedFirst = outputResult.lastCorrectedFirst - 3f;
                    } else {
                        outputResult.limitedFirst = outputResult.correctedFirst;
                    }


                    if ((outputResult.correctedSecond - outputResult.lastCorrectedSecond) > 2) {
                        outputResult.limitedSecond = outputResult.lastCorrectedSecond + 2f;
                    } else if ((outputResult.lastCorrectedSecond - outputResult.correctedSecond) > 2) {
                        outputResult.limitedSecond = outputResult.lastCorrectedSecond - 2f;
                    } else {
                        outputResult.limitedSecond = outputResult.correctedSecond;
                    }

                    outputResult.lastCorrectedFirst = outputResult.correctedFirst;
                    outputResult.lastCorrectedSecond = outputResult.correctedSecond;


                    outputResult.smoothedFirst = (float) (outputResult.limitedFirst*0.5+outputResult.lastLimitedFirst*0.5);

                    outputResult.smoothedSecond = (float) (outputResult.limitedSecond*0.5+outputResult.lastLimitedSecond*0.5);

                    outputResult.lastLimitedFirst = outputResult.limitedFirst;
                    outputResult.lastLimitedSecond = outputResult.limitedSecond;


                    // Same three-record average as in step 2; step 6 reuses the value stored here.
                    outputResult.recentAverage = (downsampledRecords.get(0).secondSignal + downsampledRecords.get(1).secondSignal + downsampledRecords.get(2).secondSignal) / 3;

                    outputResult.historyAverage = 0f;
                    for (int n = 0; n < history.size(); n++) {
                        outputResult.historyAverage += history.get(n).secondSignal;
                    }
                    outputResult.historyAverage = outputResult.historyAverage / history.size();

                    outputResult.trend = outputResult.recentAverage - outputResult.historyAverage;


                    if (outputResult.trend > 2f) {

                        double weightl9 = outputResult.correctedFirst - outputResult.decayedOffset;
                        weightl10 = (2+0.1*(input.minutes / 480))*outputResult.previousWeight;
                        double weightl11 = weightl9 - weightl10 - 1.3*outputResult.trend;
                        // Example at minute 0 with trend 4, correctedFirst 40, decayedOffset 20,
                        // previousWeight 5 and scale 2: (40 - 20 - 10 - 5.2) / 2 gives 2.4.
                        weight = weightl11*1.0/input.scale;
                        outputResult.weight = (float) (weight);
                        outputResult.baseWeight = outputResult.weight;

                        double weightx7 = outputResult.smoothedFirst - (2+0.1*(input.minutes / 480))*outputResult.previousWeight;
                        double weightx8 = weightx7 - outputResult.decayedOffset - 1.3*outputResult.trend;
                        outputResult.netSignal = (float) (weightx8*1.0);

                    } else {

                        // Same estimate without the trend term. weight and weightl2 are doubles
                        // declared in earlier cases and reused here.
                        weight = outputResult.correctedFirst - outputResult.decayedOffset;
                        weightl2 = (2+0.1*(input.minutes / 480))*outputResult.previousWeight;
                        double weightl3 = weight - weightl2;

                        weight = weightl3*1.0/input.scale;
                        outputResult.weight = (float) (weight);
                        outputResult.baseWeight = outputResult.weight;

                        weightl2 = (2+0.1*(input.minutes / 480))*outputResult.previousWeight;
                        outputResult.netSignal = (float) ((outputResult.smoothedFirst - weightl2 - outputResult.decayedOffset)*1.0);
                    }


                    // This weight is the previousWeight that step 6 scales by the time factor.
                    outputResult.previousWeight = outputResult.weight;


                    // The divisor is this step's own weight, which also became baseWeight above.
                    value = outputResult.netSignal / outputResult.weight;
                    outputResult.rawResult = value;
                    outputResult.limitedResult = value;

                    //check inconsistency
                    if ((outputResult.limitedResult - outputResult.lastLimitedResult) > 0.5) {
                        outputResult.limitedResult = outputResult.lastLimitedResult + 0.5f;
                    } else if ((outputResult.lastLimitedResult - outputResult.limitedResult) > 0.5) {
                        outputResult.limitedResult = outputResult.lastLimitedResult - 0.5f;
                    }


                    outputResult.result = 0.7f*outputResult.limitedResult+ 0.3f*outputResult.smoothedResult;
                    outputResult.smoothedResult = outputResult.result;

                    outputResult.lastLimitedResult = outputResult.limitedResult;


                    if (outputResult.result > 25f) {
                        outputResult.result = 25f;
                        outputResult.step++;
                    } else {
                        outputResult.step++;
                    }

                    break;


                case 6:

                    weightl2 = input.firstSignal- 0.025*input.firstSignal*(input.referenceValue - outputResult.baselineReference);
                    outputResult.correctedFirst = (float) weightl2;

                    weightm2 = input.secondSignal- 0.025*input.secondSignal*(input.referenceValue - outputResult.baselineReference);
                    outputResult.correctedSecond = (float) weightm2;


                    if (input.minutes < 600) {
                        double minutes = input.minutes;
                        double exponentialDecay = outputResult.initialOffset * Math.exp(-0.012 * minutes);
                        outputResult.decayedOffset = (float) exponentialDecay;
                    }


                    if ((outputResult.correctedFirst - outputResult.lastCorrectedFirst) > 3) {
                        outputResult.limitedFirst = outputResult.lastCorrectedFirst + 3f;
                    } else if ((outputResult.lastCorrectedFirst - outputResult.correctedFirst) > 3) {
                        outputResult.limitedFirst = outputResult.lastCorrectedFirst - 3f;
                    } else {
                        outputResult.limitedFirst = outputResult.correctedFirst;
                    }


                    if ((outputResult.correctedSecond - outputResult.lastCorrectedSecond) > 2) {
                        outputResult.limitedSecond = outputResult.lastCorrectedSecond + 2f;
                    } else if ((outputResult.lastCorrectedSecond - outputResult.correctedSecond) > 2) {
                        outputResult.limitedSecond = outputResult.lastCorrectedSecond - 2f;
                    } else {
                        outputResult.limitedSecond = outputResult.correctedSecond;
                    }

                    outputResult.lastCorrectedFirst = outputResult.correctedFirst;
                    outputResult.lastCorrectedSecond = outputResult.correctedSecond;


                    outputResult.smoothedFirst = (float) (outputResult.limitedFirst*0.5+outputResult.lastLimitedFirst*0.5);

                    outputResult.smoothedSecond = (float) (outputResult.limitedSecond*0.5+outputResult.lastLimitedSecond*0.5);

                    outputResult.lastLimitedFirst = outputResult.limitedFirst;
                    outputResult.lastLimitedSecond = outputResult.limitedSecond;



                    // the recent average is kept from the previous step
                    outputResult.historyAverage = 0f;
                    for (int o = 0; o < history.size(); o++) {
                        outputResult.historyAverage += history.get(o).secondSignal;
                    }
                    outputResult.historyAverage = outputResult.historyAverage / history.size();

                    // recentAverage is not refreshed in this step, so the trend compares the value
                    // stored by step 5, or whatever currentState carried, with the current history
                    // mean.
                    outputResult.trend = outputResult.recentAverage - outputResult.historyAverage;


                    if (outputResult.trend > 2f) {

                        double weightl12 = outputResult.correctedFirst - outputResult.decayedOffset;
                        double weightl13 = (2+0.1*(input.minutes / 480))*outputResult.previousWeight;
                        double weightl14 = weightl12 - weightl13 - 1.3*outputResult.trend;
                        weight = weightl14*1.0/input.scale;
                        outputResult.weight = (float) (weight);
                        // referenceWeight is set from this step's weight, and step 7 then averages
                        // it with the baseWeight from step 5.
                        outputResult.referenceWeight = outputResult.weight;

                        double weightx = outputResult.smoothedFirst - (2+0.1*(input.minutes / 480))*outputResult.previousWeight - outputResult.decayedOffset - 1.3*outputResult.trend;
                        outputResult.netSignal = (float) (weightx*1.0);

                    } else {

                        double weightl12 = outputResult.correctedFirst - outputResult.decayedOffset;
                        double weightl13 = (2+0.1*(input.minutes / 480))*outputResult.previousWeight;
                        double weightl14 = weightl12 - weightl13;
                        double weights4 = weightl14/input.scale;
                        outputResult.weight = (float) (weights4);
                        outputResult.referenceWeight = outputResult.weight;

                        weightl12 = outputResult.smoothedFirst - (2+0.1*(input.minutes / 480))*outputResult.previousWeight;
                        weightl14 = weightl12 - outputResult.decayedOffset;
                        outputResult.netSignal = (float) (weightl14*1.0);
                    }


                    // This weight is the previousWeight that step 7 uses in its net signal and its
                    // no-trend estimate.
                    outputResult.previousWeight = outputResult.weight;


                    value = outputResult.netSignal / outputResult.weight;
                    outputResult.rawResult = value;
                    outputResult.limitedResult = value;

                    //check inconsistency
                    if ((outputResult.limitedResult - outputResult.lastLimitedResult) > 0.5) {
                        outputResult.limitedResult = outputResult.lastLimitedResult + 0.5f;
                    } else if ((outputResult.lastLimitedResult - outputResult.limitedResult) > 0.5) {
                        outputResult.limitedResult = outputResult.lastLimitedResult - 0.5f;
                    }

                    outputResult.result = 0.7f*outputResult.limitedResult+ 0.3f*outputResult.smoothedResult;
                    outputResult.smoothedResult = outputResult.result;

                    outputResult.lastLimitedResult = outputResult.limitedResult;

                    // Moves step 6 on to step 7 whether or not the cap applies.
                    if (outputResult.result > 25f) {
                        outputResult.result = 25f;
                        outputResult.step++;
                    } else {
                        outputResult.step++;
                    }

                    break;


            }
        } else {
            // An out-of-range reading sets result to 0 and leaves the step and every derived field
            // as they were. The next in-range reading resumes the same step against the earlier
            // last* values.
            outputResult.result = 0f;
        }

        // The returned object is currentState itself, now holding this reading's values.
        return outputResult;
    }
}
