/*
 * Returns a new formatter on each call, since a SimpleDateFormat is not safe to share between
 * threads.
 */
package ag.common.tools;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class TimeFunc {
    public static SimpleDateFormat dayFormatHuman2() {
        return new SimpleDateFormat("d MMMM yyyy", Locale.getDefault());
    }
}
