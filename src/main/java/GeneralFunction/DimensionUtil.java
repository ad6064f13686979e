package GeneralFunction;

import android.content.Context;

/** Converts between pixels, dp and sp with the display metrics of the given context. */
public class DimensionUtil {

    public static int dpToPx(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int pxToSp(Context context, int px) {
        return (int) (px / context.getResources().getDisplayMetrics().scaledDensity + 0.5f);
    }
}
