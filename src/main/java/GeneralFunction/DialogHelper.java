/*
 * Builds, shows and tracks one styled dialog at a time for the whole app, in one-button,
 * two-button and check-box layouts. Each builder first dismisses the dialog the calling context
 * already owns, then inflates a layout and sizes its views from the screen's pixel dimensions. It
 * stores the new dialog in the static field and records the calling activity as its owner. Button
 * clicks, the back key and cancel turn into integer messages posted to that activity. The query
 * and dismiss methods act only when the given context equals the recorded owner.
 */
package GeneralFunction;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.support.annotation.NonNull;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenrotor.mini.R;
import GeneralFunction.base.BaseActivity;
import GeneralFunction.settings.CameraSettings;

public class DialogHelper {
    /**
     * The one dialog this class tracks, shared by every caller; each build replaces it. It is set
     * to null only by dismissFor, so after a button closes the dialog this reference still points
     * to it.
     */
    private static StyledDialog dialog = null;
    /**
     * The activity that last showed a dialog, used as the owner key by isShowing, hasDialogFor,
     * getDialogValue and dismissFor; it starts as null and is never cleared.
     */
    private static BaseActivity listener = null;
    /**
     * Three spaces put on each side of button labels by padText.
     */
    private static String padding = "   ";

    /**
     * Sends a message under the "UiDialog" tag to Logger at the given level.
     */
    private static void logDialog(String message, int level) {
        Logger.log("UiDialog", message, level);
    }

    /**
     * Surrounds a label with the padding string on both sides, e.g. "OK" becomes "   OK   ".
     */
    private static String padText(String str) {
        return padding + str + padding;
    }

    /**
     * Hides and reshows the shared dialog if it is on screen, whichever context owns it; nothing
     * happens when there is no dialog or it is not showing.
     */
    public static void refresh() {
        if (dialog != null && dialog.isShowing()) {
            dialog.hide();
            dialog.show();
        }
    }

    /**
     * True only when the given context is the recorded owner and its dialog is on screen; before
     * any dialog is shown the owner is null, so this returns false. The context must not be null,
     * since equals is called on it.
     */
    public static boolean isShowing(Context context) {
        return context.equals(listener) && dialog != null && dialog.isShowing();
    }

    /**
     * Unlike isShowing, this stays true after a button or back key has closed the dialog, because
     * those paths call dismiss() but leave the static field set.
     */
    public static boolean hasDialogFor(Context context) {
        return context.equals(listener) && dialog != null;
    }

    /**
     * Returns the dialogValue given when the dialog was built, or -1 when this context owns no
     * dialog.
     */
    public static int getDialogValue(Context context) {
        return (hasDialogFor(context) && dialog != null) ? dialog.getValue() : -1;
    }

    /**
     * Dismisses and forgets the shared dialog only when the context is its owner; a call from any
     * other context changes nothing. The owner field is left as it is.
     */
    public static void dismissFor(Context context) {
        if (context.equals(listener)) {
            if (dialog != null) {
                dialog.dismiss();
            }
            // Clearing the field here is what makes hasDialogFor and getDialogValue report no
            // dialog afterwards, e.g. getDialogValue then returns -1.
            dialog = null;
        }
    }

    /**
     * Picks the text size for a title or button label. The text is compared with a fixed set of
     * string resources, and a match sets one builder option to a fraction of baseTextSize. The
     * title must not be null, because equals is called on it.
     */
    private static int computeTextSize(final Context context, int baseTextSize, String title) {
        // Some known long texts are scaled down so they fit
        int screenSizeLevel = CameraSettings.getScreenSizeLevel();
        DimensionBuilder dimensionBuilder = null;
        // With baseTextSize 20, this branch passes an icon size of (int)(20 * 0.85) = 17; the
        // branches below pass 17, 15, 15, 16 and 18 for their factors 0.85, 0.75, 0.75, 0.8 and
        // 0.9.
        if (title.equals(context.getResources().getString(R.string.unable_to_connect))) {
            dimensionBuilder = new DimensionBuilder(baseTextSize)
                    .setIconSize((int) (baseTextSize * 0.85));
        } else if (title.equals(context.getResources().getString(R.string.youtubelive_bad_internet_title))) {
            dimensionBuilder = new DimensionBuilder(baseTextSize)
                    .setRightMargin((int) (baseTextSize * 0.85));
        } else if (title.equals(context.getResources().getString(R.string.weibo_deauthorize))) {
            dimensionBuilder = new DimensionBuilder(baseTextSize)
                    .setRightMargin((int) (baseTextSize * 0.75));
        } else if (title.equals(context.getResources().getString(R.string.broadcast_continue))) {
            dimensionBuilder = new DimensionBuilder(baseTextSize)
                    .setRightMargin((int) (baseTextSize * 0.75));
        } else if (title.equals(context.getResources().getString(R.string.youtubelive_title_internet))) {
            dimensionBuilder = new DimensionBuilder(baseTextSize)
                    .setRightMargin((int) (baseTextSize * 0.8));
        } else if (title.equals(context.getResources().getString(R.string.no_install_weibo_title))) {
            dimensionBuilder = new DimensionBuilder(baseTextSize)
                    .setMaxWidth((int) (baseTextSize * 0.9));
        } else {
            // Text that matches none of the resources gets a builder with only the base size set.
            dimensionBuilder = new DimensionBuilder(baseTextSize);
        }

        // The text only changes which builder settings are used; the scaling comes from the
        // screen size level.
        return dimensionBuilder.getDimension(screenSizeLevel);
    }

    /**
     * Replaces any dialog this context owns with a centered or top-placed one-button dialog.
     * Because dialogValue is -1, getDialogValue returns -1 both for this dialog and when no dialog
     * exists.
     */
    public static void showOneButtonDialog(final Context context, boolean show, boolean cancelable,
                                           boolean moveToTop, String title, String message,
                                           String oneButtonText, int oneButtonValue) {
        // The show* wrappers pass -1 as dialogValue and use the button value as the cancel
        // value, so back and cancel post the same message as the button.
        DialogHelper.buildOneButtonDialog (context, show, -1, cancelable, moveToTop,
                title, message, oneButtonText, oneButtonValue, oneButtonValue);
    }

    /**
     * Same as showOneButtonDialog but records dialogValue. For example, passing 7 makes
     * getDialogValue(context) return 7 until this context builds a new dialog or calls dismissFor.
     */
    public static void showOneButtonDialogAt(final Context context, boolean show, int dialogValue,
                                             boolean cancelable, boolean moveToTop,
                                             String title, String message, String oneButtonText, int oneButtonValue) {
        DialogHelper.buildOneButtonDialog(context, show, dialogValue, cancelable, moveToTop,
                title, message, oneButtonText, oneButtonValue, oneButtonValue);
    }

    /**
     * Same as showOneButtonDialog with moveToTop fixed to false, so the dialog keeps its default
     * position.
     */
    public static void showOneButtonDialogSimple(final Context context, boolean show, boolean cancelable,
                                                 String title, String message, String oneButtonText, int oneButtonValue) {
        DialogHelper.buildOneButtonDialog (context, show, -1, cancelable, false,
                title, message, oneButtonText, oneButtonValue, oneButtonValue);
    }

    /**
     * Builds and shows a dialog with one button. When cancelable is true, back and cancel
     * post cancelValue. The button posts oneButtonValue and then closes the dialog.
     */
    public static void buildOneButtonDialog(final Context context, boolean show, int dialogValue,
                                            boolean cancelable, boolean moveToTop,
                                            String title, String message, String oneButtonText, int oneButtonValue,
                                            int cancelValue) {
        // Called first so that an earlier dialog owned by this context is closed and forgotten
        // before the shared field is reused. A dialog owned by another activity is not dismissed
        // here; the field is simply pointed at the new one.
        dismissFor(context);
        // When show is false, nothing is built or shown; only the dismissal above happens.
        if(show) {
            // The inflated view has no parent, so layout params read from it below are the ones
            // defined in the layout file.
            View dialogMainView = LayoutInflater.from(context).inflate(R.layout.style_dialog2_layout, null);
            // dialogValue is stored as the dialog's value and later read back by getDialogValue.
            // The listeners below close this dialog, even after another screen has replaced the
            // shared one.
            final StyledDialog dialog = DialogHelper.dialog = new StyledDialog(context, dialogValue);
            // Cancelling by touch or back is allowed only when cancelable is true, and the
            // cancel and key listeners are attached only in that case.
            dialog.setCancelable(cancelable);
            if (cancelable) {
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        ((BaseActivity)context).postMessage(cancelValue, 0L);
                    }
                });

                dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                        // Returning true marks the key as handled, so the back key does not reach
                        // the default dialog handling.
                        boolean result = true;
                        if ((keyCode == KeyEvent.KEYCODE_BACK)) { // 屏蔽返回键
                            ((BaseActivity)context).postMessage(cancelValue, 0L);
                            // dismiss() does not run the cancel listener, so back posts the
                            // message only once.
                            dialog.dismiss();
                        } else {
                            // Any key other than back goes to the dialog's own key-up handling,
                            // and its result decides whether the key counts as handled.
                            result = dialog.onKeyUp(keyCode, event);
                        }
                        return result;
                    }
                });
            }

            // The content view must be set before the views are looked up in dialogMainView and
            // before the window attributes are changed below.
            dialog.setContentView(dialogMainView);
            if (dialog.getWindow() != null) {
                // A fully transparent window background, so only the inflated layout's own drawing
                // is visible.
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            } else {
                logDialog("dialog.getWindow() is null!", 0);
            }

            TextView titleTextView = dialogMainView.findViewById(R.id.TV_DialogTitle);
            TextView messageTextView = dialogMainView.findViewById(R.id.TV_DialogDialog);
            Button oneButton = dialogMainView.findViewById(R.id.B_DialogSingleButton);
            LinearLayout buttonRightSpace = dialogMainView.findViewById(R.id.LL_DialogButtonRightSpace);

            // Only the window attributes object is changed here; the dialog window uses them when
            // it is shown below.
            if(moveToTop) {  // Move dialog towards the top of the screen
                WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
                wmlp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                // With TOP gravity, y is a pixel offset down from the top edge of the screen
                // rather than from the center.
                wmlp.y = 500;
            }

            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            int widthPixels = dm.widthPixels;
            int heightPixels = dm.heightPixels;
            int largerDimension = Math.max(widthPixels, heightPixels);
            int smallerDimension = Math.min(widthPixels, heightPixels);

            // The base text size comes from the longer screen side, so it is the same in portrait
            // and landscape; e.g. 1920 / 35 = 54 px before conversion to sp.
            int baseTextSize = DimensionUtil.pxToSp (context, largerDimension / 35);
            int computeTextSize;
            // Takes 95% of the shorter side and rounds down to an even number, e.g. 999 gives
            // 949.05, then 949, then 948, so halving the width is exact.
            final int dialogWidth = ((int) (smallerDimension * 0.95)) / 2 * 2;
            // Only the title goes through computeTextSize here; the message and the single button
            // use baseTextSize unchanged.
            computeTextSize = computeTextSize(context, baseTextSize, title);
            titleTextView.setTextSize(computeTextSize);
            messageTextView.setTextSize(baseTextSize);
            oneButton.setTextSize(baseTextSize);

            LayoutParams titleLayoutParams = titleTextView.getLayoutParams();
            // Heights are fixed fractions of the longer side; with 1920 the title is 137 px, the
            // message 384 px and the button 160 px.
            titleLayoutParams.height = largerDimension / 14;
            titleLayoutParams.width = dialogWidth;
            // Horizontal padding is a twelfth of the dialog width on each side, e.g. 1026 / 12 =
            // 85 px, so the text area is about five sixths of the width.
            titleTextView.setPadding(dialogWidth / 12, 0,
                    dialogWidth / 12, 0);
            titleTextView.setText(title);

            LayoutParams messageLayoutParams = messageTextView.getLayoutParams();
            messageLayoutParams.height = largerDimension / 5;
            messageLayoutParams.width = dialogWidth;
            messageTextView.setPadding(dialogWidth / 12, 0,
                    dialogWidth / 12, 0);
            // Unlike the two-button and check-box layouts, this message gets no scrolling movement
            // method, so text beyond the fixed height cannot be scrolled by touch.
            messageTextView.setText(message);

            LayoutParams rightSpaceLayoutParams = buttonRightSpace.getLayoutParams();
            // The spacer right of the button is the longer side divided by 46, e.g. 1920 / 46 = 41
            // px.
            rightSpaceLayoutParams.width = largerDimension / 46;
            buttonRightSpace.setLayoutParams(rightSpaceLayoutParams);

            LayoutParams singleButtonLayoutParams = oneButton.getLayoutParams();
            singleButtonLayoutParams.height = largerDimension / 12;
            oneButton.setLayoutParams(singleButtonLayoutParams);
            oneButton.setText(padText(oneButtonText));
            // The context is cast to BaseActivity when the button is clicked, so callers must pass
            // a BaseActivity or the click throws ClassCastException.
            oneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((BaseActivity)context).postMessage(oneButtonValue, 0L);
                    // Posts the value before closing the dialog.
                    dialog.dismiss();
                }
            });

            // show() runs before the owner is recorded, so during show() the owner field still
            // names the previous activity.
            dialog.show();
            // Recording the owner is the last step; without it isShowing, hasDialogFor and
            // dismissFor would not recognize this context as the owner.
            listener = (BaseActivity)context;
        }
    }

    /**
     * Two-button version without a dialogValue, so getDialogValue returns -1 for the dialog it
     * builds.
     */
    public static void showTwoButtonDialog(final Context context, boolean show, boolean cancelable,
                                           boolean moveToTop, String title, String message,
                                           String[] twoButtonText, int[] twoButtonValue) {
        buildTwoButtonDialog(context, show, -1,cancelable, moveToTop,
                title, message, twoButtonText, twoButtonValue);
    }

    /**
     * twoButtonString and twoButtonValue must each hold at least two entries: index 0 is the left
     * button and also the cancel and back value, and index 1 is the right button.
     */
    public static void buildTwoButtonDialog(final Context context, boolean show, int dialogValue,
                                            boolean cancelable, boolean moveToTop,
                                            String title, String message, final String[] twoButtonString,
                                            final int[] twoButtonValue) {
        dismissFor(context);
        if(show) {
            View dialogMainView = LayoutInflater.from(context).inflate(R.layout.style_dialog_layout, null);
            final StyledDialog dialog = DialogHelper.dialog = new StyledDialog(context, dialogValue);
            dialog.setCancelable(cancelable);
            if (cancelable) {
                // Cancel posts the left button's value, so cancelling and pressing the left button
                // send the same message.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        ((BaseActivity)context).postMessage(twoButtonValue[0], 0L);
                    }
                });

                dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                        boolean result = true;
                        if ((keyCode == KeyEvent.KEYCODE_BACK)) { // 屏蔽返回键
                            ((BaseActivity)context).postMessage(twoButtonValue[0], 0L);
                            dialog.dismiss();
                        } else {
                            result = dialog.onKeyUp(keyCode, event);
                        }
                        return result;
                    }
                });
            }

            dialog.setContentView(dialogMainView);
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            } else {
                logDialog("dialog.getWindow() is null!", 0);
            }

            TextView titleTextView = dialogMainView.findViewById(R.id.TV_DialogTitle);
            TextView messageTextView = dialogMainView.findViewById(R.id.TV_DialogDialog);
            Button leftButton = dialogMainView.findViewById(R.id.B_DialogLeftButton);
            Button rightButton = dialogMainView.findViewById(R.id.B_DialogRightButton);
            LinearLayout buttonRightSpace = dialogMainView.findViewById(R.id.LL_DialogButtonRightSpace);

            if(moveToTop) {  // Move dialog towards the top of the screen
                WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
                wmlp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                wmlp.y = 500;
            }

            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            int widthPixels = dm.widthPixels;
            int heightPixels = dm.heightPixels;
            int largerDimension = Math.max(widthPixels, heightPixels);
            int smallerDimension = Math.min(widthPixels, heightPixels);

            int baseTextSize = DimensionUtil.pxToSp (context, largerDimension / 35);
            int computeTextSize;
            // The width is computed the same way as in buildOneButtonDialog, so both layouts come
            // out equally wide on a given screen.
            final int dialogWidth = ((int) (smallerDimension * 0.95)) / 2 * 2;
            computeTextSize = computeTextSize(context, baseTextSize, title);
            titleTextView.setTextSize(computeTextSize);
            messageTextView.setTextSize(baseTextSize);
            // Each button label also goes through computeTextSize, so a label equal to one of the
            // matched resources gets the same adjustment as a title would.
            computeTextSize = computeTextSize(context, baseTextSize, twoButtonString[0]);
            leftButton.setTextSize(computeTextSize);
            computeTextSize = computeTextSize(context, baseTextSize, twoButtonString[1]);
            rightButton.setTextSize(computeTextSize);

            LayoutParams titleLayoutParams = titleTextView.getLayoutParams();
            titleLayoutParams.height = largerDimension / 14;
            titleLayoutParams.width = dialogWidth;
            titleTextView.setPadding(dialogWidth / 12, 0,
                    dialogWidth / 12, 0);
            titleTextView.setText(title);

            LayoutParams messageLayoutParams = messageTextView.getLayoutParams();
            messageLayoutParams.height = largerDimension / 5;
            messageLayoutParams.width = dialogWidth;
            messageTextView.setPadding(dialogWidth / 12, 0,
                    dialogWidth / 12, 0);
            messageTextView.setText(message);
            // Allows the message to scroll inside its fixed height of largerDimension / 5 when the
            // text is longer.
            messageTextView.setMovementMethod(new ScrollingMovementMethod());

            LayoutParams rightSpaceLayoutParams = buttonRightSpace.getLayoutParams();
            rightSpaceLayoutParams.width = largerDimension / 46;
            buttonRightSpace.setLayoutParams(rightSpaceLayoutParams);

            LayoutParams leftButtonLayoutParams = leftButton.getLayoutParams();
            leftButtonLayoutParams.height = largerDimension / 12;
            leftButton.setLayoutParams(leftButtonLayoutParams);
            leftButton.setText(padText(twoButtonString[0]));
            leftButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((BaseActivity)context).postMessage(twoButtonValue[0], 0L);
                    dialog.dismiss();
                }
            });

            // Both buttons get the same height, largerDimension / 12, so they line up in the row.
            LayoutParams rightButtonLayoutParams = rightButton.getLayoutParams();
            rightButtonLayoutParams.height = largerDimension / 12;
            rightButton.setLayoutParams(rightButtonLayoutParams);
            rightButton.setText(padText(twoButtonString[1]));
            rightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((BaseActivity)context).postMessage(twoButtonValue[1], 0L);
                    dialog.dismiss();
                }
            });

            dialog.show();
            listener = (BaseActivity)context;
        }
    }

    /**
     * A Dialog that carries one int, set from dialogValue by the builders above. It defaults to
     * -1.
     */
    public static class StyledDialog extends Dialog {
        private int value = -1;

        /**
         * The value passed in always replaces the field's -1 default, so getValue returns whatever
         * the builder was given.
         */
        public StyledDialog(@NonNull Context context, int value) {
            super(context);
            this.setValue(value);
        }

        /**
         * Public, so a caller can change the value after the dialog is built; getDialogValue then
         * returns the new one.
         */
        public void setValue(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Builds a check-box dialog with two buttons. isOKEnable sets both whether the right button
     * works and whether the box is shown checked. The arrays need at least two entries, and index
     * 0 is also used for cancel and back.
     */
    @SuppressLint("ClickableViewAccessibility")
    public static void buildCheckBoxDialog(final Context context, boolean show, int dialogValue,
                                           boolean cancelable,
                                           String title, String message,
                                           boolean isOKEnable, final int checkBoxValue,
                                            String checkBoxText, final String[] buttonText,
                                            final int[] buttonValue) {
        dismissFor(context);
        if(show) {
            View dialogMainView = LayoutInflater.from(context).inflate(R.layout.style_dialog4_layout, null);
            final StyledDialog dialog = DialogHelper.dialog = new StyledDialog(context, dialogValue);
            dialog.setCancelable(cancelable);
            if (cancelable) {
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        ((BaseActivity)context).postMessage(buttonValue[0], 0L);
                    }
                });

                dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                        boolean result = true;
                        if ((keyCode == KeyEvent.KEYCODE_BACK)) { // 屏蔽返回键
                            ((BaseActivity)context).postMessage(buttonValue[0], 0L);
                            dialog.dismiss();
                        } else {
                            result = dialog.onKeyUp(keyCode, event);
                        }
                        return result;
                    }
                });
            }

            dialog.setContentView(dialogMainView);
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            } else {
                logDialog("dialog.getWindow() is null!", 0);
            }

            TextView titleTextView = dialogMainView.findViewById(R.id.TV_DialogTitle);
            TextView messageTextView = dialogMainView.findViewById(R.id.TV_DialogDialog);
            LinearLayout checkBoxGap = dialogMainView.findViewById(R.id.LL_DialogCheckBoxGap);
            CheckBox checkBox = dialogMainView.findViewById(R.id.CB_DialogCheckBox);
            Button leftButton = dialogMainView.findViewById(R.id.B_DialogLeftButton);
            Button rightButton = dialogMainView.findViewById(R.id.B_DialogRightButton);
            LinearLayout buttonRightSpace = dialogMainView.findViewById(R.id.LL_DialogButtonRightSpace);

            // This layout has no moveToTop option, so the dialog always keeps the window's default
            // placement.
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            int widthPixels = dm.widthPixels;
            int heightPixels = dm.heightPixels;

            int largerDimension = Math.max(widthPixels, heightPixels);
            int smallerDimension = Math.min(widthPixels, heightPixels);
            int baseTextSize = DimensionUtil.pxToSp (context, largerDimension / 35);
            int computeTextSize;
            final int dialogWidth = ((int) (smallerDimension * 0.95)) / 2 * 2;

            computeTextSize = computeTextSize(context, baseTextSize, title);
            titleTextView.setTextSize(computeTextSize);
            messageTextView.setTextSize(baseTextSize);
            computeTextSize = computeTextSize(context, baseTextSize, buttonText[0]);
            leftButton.setTextSize(computeTextSize);
            computeTextSize = computeTextSize(context, baseTextSize, buttonText[1]);
            rightButton.setTextSize(computeTextSize);

            LayoutParams titleLayoutParams = titleTextView.getLayoutParams();
            titleLayoutParams.height = largerDimension / 14;
            titleLayoutParams.width = dialogWidth;
            titleTextView.setPadding(dialogWidth / 12, 0,
                    dialogWidth / 12, 0);
            titleTextView.setText(title);

            LayoutParams messageLayoutParams = messageTextView.getLayoutParams();
            messageLayoutParams.height = largerDimension / 5;
            messageLayoutParams.width = dialogWidth;
            messageTextView.setPadding(dialogWidth / 12, 0,
                    dialogWidth / 12, 0);
            messageTextView.setText(message);
            messageTextView.setMovementMethod(new ScrollingMovementMethod());

            LayoutParams rightSpaceLayoutParams = buttonRightSpace.getLayoutParams();
            rightSpaceLayoutParams.width = largerDimension / 46;
            buttonRightSpace.setLayoutParams(rightSpaceLayoutParams);

            LayoutParams leftButtonLayoutParams = leftButton.getLayoutParams();
            leftButtonLayoutParams.height = largerDimension / 12;
            leftButton.setLayoutParams(leftButtonLayoutParams);
            leftButton.setText(padText(buttonText[0]));
            leftButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((BaseActivity)context).postMessage(buttonValue[0], 0L);
                    dialog.dismiss();
                }
            });

            LayoutParams rightButtonLayoutParams = rightButton.getLayoutParams();
            rightButtonLayoutParams.height = largerDimension / 12;
            rightButton.setLayoutParams(rightButtonLayoutParams);
            rightButton.setText(padText(buttonText[1]));
            // When isOKEnable is false, the right button ignores clicks, so buttonValue[1] can
            // only be posted while the box is shown checked.
            rightButton.setEnabled(isOKEnable);
            // Update colors of button text when it is disabled
            if (isOKEnable) {
                // The two-argument getColor(int, Theme) exists only from API level 23.
                rightButton.setTextColor(context.getResources().getColor(R.color.dialogButtonText, null));
            } else {
                rightButton.setTextColor(context.getResources().getColor(R.color.grayC0, null));
            }
            rightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((BaseActivity)context).postMessage(buttonValue[1], 0L);
                    dialog.dismiss();
                }
            });

            // The gap left of the check box is a fourteenth of the dialog width, e.g. 1026 / 14 =
            // 73 px, and the box takes the rest.
            int checkBoxGapWidth = dialogWidth / 14;
            LayoutParams checkBoxLayoutParams = checkBox.getLayoutParams();
            checkBoxLayoutParams.height = largerDimension / 9;
            // Gap plus box width equals dialogWidth, e.g. 73 + 953 = 1026, so the row spans the
            // same width as the title and message.
            checkBoxLayoutParams.width = dialogWidth - checkBoxGapWidth;
            checkBox.setLayoutParams(checkBoxLayoutParams);

            // The check mark only reflects isOKEnable as passed in; the touch listener below stops
            // the box toggling itself, so showing a new state means building the dialog again.
            checkBox.setChecked(isOKEnable);
            checkBox.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Only the finger-up event posts checkBoxValue, so one tap sends one message
                    // rather than one per touch event.
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        ((BaseActivity)context).postMessage(checkBoxValue, 0L);
                    }
                    // Returning true consumes every touch, including the one that would normally
                    // toggle the check box and fire its click handling.
                    return true;
                }
            });

            LayoutParams checkBoxGapLayoutParams = checkBoxGap.getLayoutParams();
            checkBoxGapLayoutParams.height = largerDimension / 9;
            checkBoxGapLayoutParams.width = checkBoxGapWidth;
            checkBoxGap.setLayoutParams(checkBoxGapLayoutParams);

            // The label text goes on the check box itself; its size is not set here, so it keeps
            // the size from the layout.
            checkBox.setText(checkBoxText);

            dialog.show();
            // As in the other builders, the owner is recorded only after show(); when show is
            // false, neither the dialog nor the owner changes beyond the dismissFor call at the
            // start.
            listener = (BaseActivity)context;
        }
    }
}
