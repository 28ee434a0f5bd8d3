/*
 * Holds shared text helpers; amount() always writes a dot and two decimals, so a price of 200
 * becomes 200.00.
 */
package ag.a24h.tools;

import java.util.Locale;

public class Constants {
    /**
     * A space that does not break a line.
     */
    public static final String space = "\u00a0";

    public static String amount(double value) {
        return String.format(Locale.US, "%.2f", value);
    }
}
