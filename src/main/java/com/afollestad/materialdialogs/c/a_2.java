package com.afollestad.materialdialogs.c;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;

public class a_2 {

    /**
     * Scales only the alpha channel and keeps RGB as is. For example, alpha 255 with factor 0.4
     * gives round(102.0) = 102, and alpha 128 with 0.3 gives round(38.4) = 38.
     */
    public static int a(int color, float alpha) {
        int a = Math.round(Color.alpha(color) * alpha);
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        return Color.argb(a, r, g, b);
    }

    /**
     * A dark primary text color gets black, otherwise white, each at 30% alpha: 255 * 0.3 = 76.5,
     * which rounds to 77, so black becomes 0x4D000000. An unresolved attribute reads as 0, which
     * counts as dark, so it gives black.
     */
    public static int a(Context context) {
        boolean isLightTheme = a(a(context, android.R.attr.textColorPrimary));
        int color = isLightTheme ? Color.BLACK : Color.WHITE;
        return a(color, .3f);
    }

    /**
     * Returns 0 (fully transparent) when the attribute is not set in the theme.
     */
    public static int a(Context context,
                        int attr) {
        return a(context, attr, 0);
    }

    public static int a(Context context,
                        int attr,
                        int defValue) {
        // The styled array must be recycled after use, so recycle runs in finally and also happens
        // when getColor throws.
        TypedArray a = context.getTheme().obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, defValue);
        } finally {
            a.recycle();
        }
    }

    // Maps the alignment to the value stored in the theme attribute: 0 start, 1 center, 2 end.
    private static int a(GravityEnum alignment) {
        switch (alignment) {
            default:
            case START:
                return 0;
            case CENTER:
                return 1;
            case END:
                return 2;
        }
    }

    /**
     * Returns the default only when the attribute is absent, or resolves to no state list.
     */
    public static ColorStateList a(Context context, int attr, ColorStateList defaultColorStateList) {
        TypedArray a = context.getTheme().obtainStyledAttributes(new int[]{attr});
        try {
            TypedValue tv = a.peekValue(0);
            if (tv == null) {
                return defaultColorStateList;
            }
            // A plain color value is built through g so it gets a faded disabled state;
            // getColorStateList on a raw color would give a single-state list.
            if (tv.type >= TypedValue.TYPE_FIRST_COLOR_INT && tv.type <= TypedValue.TYPE_LAST_COLOR_INT) {
                return g(context, tv.data);
            }
            ColorStateList c = a.getColorStateList(0);
            if (c == null) {
                return defaultColorStateList;
            }
            return c;
        } finally {
            a.recycle();
        }
    }

    private static Drawable a(Context context,
                              int attr,
                              Drawable defValue) {
        TypedArray a = context.getTheme().obtainStyledAttributes(new int[]{attr});
        try {
            Drawable d = a.getDrawable(0);
            // When both the theme value and defValue are null, this returns null.
            if (d == null && defValue != null)
                return defValue;
            return d;
        } finally {
            a.recycle();
        }
    }

    /**
     * The default is encoded with a(GravityEnum) so getInt falls back in the same 0/1/2 scheme.
     * Any other stored number maps to START.
     */
    public static GravityEnum a(Context context,
                                int attr,
                                GravityEnum defValue) {
        TypedArray a = context.getTheme().obtainStyledAttributes(new int[]{attr});
        try {
            int gravity = a.getInt(0, a(defValue));
            switch (gravity) {
                default:
                case 0:
                    return GravityEnum.START;
                case 1:
                    return GravityEnum.CENTER;
                case 2:
                    return GravityEnum.END;
            }
        } finally {
            a.recycle();
        }
    }

    /**
     * Does nothing when g() returns null. The focus request and keyboard show are posted, so they
     * run later from the view's message queue rather than inside this call.
     */
    public static void a(DialogInterface dialog, final MaterialDialog.Builder builder) {
        final MaterialDialog dialogRef = (MaterialDialog) dialog;
        if (dialogRef.getInputEditText() == null) return;
        dialogRef.getInputEditText().post(new Runnable() {
            @Override
            public void run() {
                dialogRef.getInputEditText().requestFocus();
                InputMethodManager imm = (InputMethodManager) builder.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(dialogRef.getInputEditText(),
                            InputMethodManager.SHOW_IMPLICIT);
                }
            }
        });
    }

    /**
     * setBackground exists only from API 16 (Jelly Bean); older releases need the deprecated
     * setter.
     */
    public static void a(View view, Drawable d) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            //noinspection deprecation
            view.setBackgroundDrawable(d);
        } else {
            view.setBackground(d);
        }
    }

    // True when the color is dark (perceived luminance below one half).
    public static boolean a(int color) {
        // Uses luma weights 0.299/0.587/0.114 and ignores alpha. Pure red gives 1 - 0.299 = 0.701,
        // which counts as dark. Gray 128 gives 1 - 128/255 = 0.498, which counts as light.
        double darkness = 1 - (Color.red(color) * 0.299 + Color.green(color) * 0.587 + Color.blue(color) * 0.114) / 255;
        return darkness >= 0.5;
    }

    public static boolean a(Context context, int attr, boolean defValue) {
        TypedArray a = context.getTheme().obtainStyledAttributes(new int[]{attr});
        try {
            return a.getBoolean(0, defValue);
        } finally {
            a.recycle();
        }
    }

    /**
     * Returns false for a null or empty array. Every element must be non-null, because equals is
     * called on each element.
     */
    public static <T> boolean a(T find, T[] ary) {
        if (ary == null || ary.length == 0)
            return false;
        for (T item : ary) {
            if (item.equals(find))
                return true;
        }
        return false;
    }

    public static int b(Context context, int colorId) {
        return ContextCompat.getColor(context, colorId);
    }

    /**
     * getDimensionPixelSize rounds the dimension to whole pixels.
     */
    private static int b(Context context, int attr, int defValue) {
        TypedArray a = context.getTheme().obtainStyledAttributes(new int[]{attr});
        try {
            return a.getDimensionPixelSize(0, defValue);
        } finally {
            a.recycle();
        }
    }

    /**
     * Uses the window token of the focused view, and otherwise the token from f(). When neither
     * gives a token, no hide request is made.
     */
    public static void b(DialogInterface dialog, final MaterialDialog.Builder builder) {
        final MaterialDialog dialogRef = (MaterialDialog) dialog;
        if (dialogRef.getInputEditText() == null) return;
        InputMethodManager imm = (InputMethodManager) builder.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            final View currentFocus = dialogRef.getCurrentFocus();
            IBinder windowToken = null;
            if (currentFocus != null) {
                windowToken = currentFocus.getWindowToken();
            } else if (dialogRef.getView() != null) {
                windowToken = dialogRef.getView().getWindowToken();
            }
            if (windowToken != null) {
                imm.hideSoftInputFromWindow(windowToken, 0);
            }
        }
    }

    /**
     * Returns null when the attribute does not resolve to a string.
     */
    public static String c(Context context, int attr) {
        TypedValue v = new TypedValue();
        context.getTheme().resolveAttribute(attr, v, true);
        return (String) v.string;
    }

    public static Drawable d(Context context, int attr) {
        return a(context, attr, (Drawable) null);
    }

    /**
     * -1 means the attribute is not set.
     */
    public static int e(Context context, int attr) {
        return b(context, attr, -1);
    }

    public static boolean f(Context context, int attr) {
        return a(context, attr, false);
    }

    /**
     * A color of 0 means "use the theme's primary text color". The disabled entry comes first
     * because the first matching state set wins. Black, for example, gets 0x66000000 when disabled
     * (255 * 0.4 = 102).
     */
    public static ColorStateList g(Context context, int color) {
        int textColor = a(context, android.R.attr.textColorPrimary);
        if (color != 0) {
            textColor = color;
        }
        int[][] states = {{-android.R.attr.state_enabled}, new int[0]};
        int[] colors = {a(textColor, 0.4f), textColor};
        return new ColorStateList(states, colors);
    }
}
