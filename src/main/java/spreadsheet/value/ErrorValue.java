/*
 * Wraps the spreadsheet formula errors known to Apache POI as shared constants, one per listed
 * FormulaError. Each constant registers itself in a static map as it is built. describe turns a
 * raw integer code into the error's display text.
 */
package spreadsheet.value;

import java.util.HashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.FormulaError;

public final class ErrorValue {

	/**
	 * Must stay declared above the constants: static fields initialise in textual order, and a
	 * constant built before this map exists would fail in its constructor with a
	 * NullPointerException.
	 */
	private static final Map<FormulaError, ErrorValue> instances = new HashMap<>();

	public static final ErrorValue nullError = new ErrorValue(FormulaError.NULL);
	public static final ErrorValue div0Error = new ErrorValue(FormulaError.DIV0);
	public static final ErrorValue valueError = new ErrorValue(FormulaError.VALUE);
	public static final ErrorValue refError = new ErrorValue(FormulaError.REF);
	public static final ErrorValue nameError = new ErrorValue(FormulaError.NAME);
	public static final ErrorValue numError = new ErrorValue(FormulaError.NUM);
	public static final ErrorValue naError = new ErrorValue(FormulaError.NA);
	public static final ErrorValue notImplementedError = new ErrorValue(FormulaError.FUNCTION_NOT_IMPLEMENTED);
	public static final ErrorValue circularRefError = new ErrorValue(FormulaError.CIRCULAR_REF);

	private FormulaError code;

	private ErrorValue(final FormulaError code) {
		this.code = code;
		// A second ErrorValue for the same FormulaError would replace the earlier entry in the
		// map.
		instances.put(code, this);
	}

	/**
	 * Accepts any int. Codes that FormulaError does not recognise get a marked text that still shows
	 * the raw number.
	 */
	public static String describe(final int code) {
		// For example, POI's code 7 gives "#DIV/0!", while 999 is not a valid code and yields
		// ~non~std~err(999)~.
		if (FormulaError.isValidCode(code)) {
			return FormulaError.forInt(code).getString();
		}
		return "~non~std~err(" + code + ")~";

	}


	@Override
	public String toString() {
		return ErrorValue.class.getName() + " [" + code.getString() + "]";
	}

}
