package spreadsheet.value;

import java.util.HashMap;
import java.util.Map;

import formula.ErrorCode;

public final class ErrorValue {

	/**
	 * Declared before the constants below so the map already exists when their constructors
	 * register into it. Moving it after them would leave it null while those constructors run.
	 */
	private static final Map<ErrorCode, ErrorValue> instances = new HashMap<>();

	public static final ErrorValue nullError = new ErrorValue(ErrorCode.NULL);
	public static final ErrorValue div0Error = new ErrorValue(ErrorCode.DIV0);
	public static final ErrorValue valueError = new ErrorValue(ErrorCode.VALUE);
	public static final ErrorValue refError = new ErrorValue(ErrorCode.REF);
	public static final ErrorValue nameError = new ErrorValue(ErrorCode.NAME);
	public static final ErrorValue numError = new ErrorValue(ErrorCode.NUM);
	public static final ErrorValue naError = new ErrorValue(ErrorCode.NA);
	public static final ErrorValue notImplementedError = new ErrorValue(ErrorCode.FUNCTION_NOT_IMPLEMENTED);
	public static final ErrorValue circularRefError = new ErrorValue(ErrorCode.CIRCULAR_REF);

	private ErrorCode code;

	/**
	 * Private, so the constants below are the only instances, one per code, each recorded in
	 * instances.
	 */
	private ErrorValue(final ErrorCode code) {
		this.code = code;
		instances.put(code, this);
	}

	/**
	 * Accepts any int. Codes that ErrorCode does not recognise get a marked text that still shows
	 * the raw number.
	 */
	public static String describe(final int code) {
		if (ErrorCode.isValidCode(code)) {
			return ErrorCode.forCode(code).getText();
		}
		return "~non~std~err(" + code + ")~";

	}


	@Override
	public String toString() {
		return ErrorValue.class.getName() + " [" + code.getText() + "]";
	}

}
