/*
 * Wraps a double and formats it the way Apache POI renders numbers as cell text. The text is
 * computed on first use and then cached.
 */
package spreadsheet.value;

import org.apache.poi.ss.util.NumberToTextConverter;

public final class NumberValue {

	public static final NumberValue ZERO = new NumberValue(0);

	private final double value;
	private String text;

	public NumberValue(final double value) {
		this.value = value;
	}

	public String formatValue() {
		// The cache is not synchronised, so threads racing on first use may each compute the text;
		// toString also fills it.
		if (text == null) {
			text = NumberToTextConverter.toText(value);
		}
		return text;
	}

	@Override
	public final String toString() {
		return NumberValue.class.getName() + " [" + formatValue() + "]";
	}

}
