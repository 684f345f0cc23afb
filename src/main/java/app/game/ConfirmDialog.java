package app.game;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weldemex.marple.R;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * Themed dialog with a title, content, an optional custom view and either an Ok button or Yes/No
 * buttons. Every click dismisses it.
 */
public final class ConfirmDialog extends Dialog implements View.OnClickListener {
    private final ButtonLayout type;
    private final Position position;
    private final String title;
    private final String content;
    private final View customView;
    private Listener listener;

    /**
     * Click results. Nothing is reported for any view id other than the three buttons.
     */
    public enum Answer {
        nothing,
        ok,
        yes,
        no
        ;
    }

    /**
     * The position of the dialog on the screen.
     *
     * @property center The dialog is displayed in the center of the screen.
     * @property bottom The dialog is placed with top gravity and a vertical margin.
     */
    public enum Position {
        center,
        bottom
        ;
    }

    /**
     * The type of the dialog's buttons.
     *
     * @property ok The button type with the single Ok button.
     * @property yesNo The button type with the separete yes and no buttons.
     */
    public enum ButtonLayout {
        ok,
        yesNo
        ;
    }

    /**
     * Custom dialog
     *
     * @param context Current context.
     * @param type Type of the dialog's buttons.
     * @param position Position where the dialog is displayed on the screen.
     * @param title Dialog title as a string.
     * @param content Dialog content as a string.
     * @param customView Custom View
     */
    public ConfirmDialog(Context context, ButtonLayout type, Position position, String title, String content, View customView) {
        super(context, R.style.CustomDialog);
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(type, "mType");
        Intrinsics.checkNotNullParameter(position, "mPosition");
        Intrinsics.checkNotNullParameter(title, "mTitle");
        Intrinsics.checkNotNullParameter(content, "mContent");
        this.type = type;
        this.position = position;
        this.title = title;
        this.content = content;
        this.customView = customView;
    }

    /**
     * Defaulting constructor. Bit 32 replaces the custom view with null, so the dialog shows no
     * extra view.
     */
    public ConfirmDialog(Context context, ButtonLayout type, Position position, String title, String content, View customView, int mask, DefaultConstructorMarker constructorMarker) {
        this(context, type, position, title, content, (mask & 32) != 0 ? null : customView);
    }

    /**
     * Dialog without a custom view, through the defaulting constructor.
     */
    public ConfirmDialog(Context context, ButtonLayout type, Position position, String title, String content) {
        this(context, type, position, title, content, null, 32, null);
    }

    public final void setListener(Listener listener) {
        Intrinsics.checkNotNullParameter(listener, "eventListener");
        this.listener = listener;
    }

    public void onClick(View view) {
        Intrinsics.checkNotNullParameter(view, "v");
        // The listener is optional. Without one, a click still dismisses the dialog and the answer
        // is simply dropped.
        switch (view.getId()) {
            case R.id.btn_no:
                if (listener != null) {
                    listener.onChoice(Answer.no);
                }
                break;
            case R.id.btn_ok:
                if (listener != null) {
                    listener.onChoice(Answer.ok);
                }
                break;
            case R.id.btn_yes:
                if (listener != null) {
                    listener.onChoice(Answer.yes);
                }
                break;
            default:
                if (listener != null) {
                    listener.onChoice(Answer.nothing);
                }
                break;
        }
        // The dialog is dismissed after every click, whatever the answer, so it cannot report
        // twice from one showing.
        dismiss();
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title bar must be removed before setContentView, or the window feature request
        // fails.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_dialog);

        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.dimAmount = 0.8f;
            if (this.position == Position.bottom) {
                // Top gravity is used, and the vertical margin is added as a shift down from the
                // top edge.
                layoutParams.gravity = Gravity.TOP;
                // Note that verticalMargin is a fraction of the container, not pixels, so this
                // value is passed directly as converted from dp.
                layoutParams.verticalMargin = ScreenLayout.INSTANCE.dpToPx(50.0f);
            }

            // Resize the dialog window to take the 90% the screen space.
            DisplayMetrics metrics = new DisplayMetrics();
            window.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            double width = metrics.widthPixels;
            // Width is 90% of the screen, for example 0.9 × 1080 = 972 px.
            layoutParams.width = (int) (0.9d * width);

            window.setAttributes(layoutParams);
            // Enables background dimming using the dimAmount of 0.8 set above.
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }

        TextView titleView = findViewById(R.id.txt_title);
        TextView contentView = findViewById(R.id.txt_content);
        Button okButton = findViewById(R.id.btn_ok);
        Button yesButton = findViewById(R.id.btn_yes);
        Button noButton = findViewById(R.id.btn_no);

        // Set text content to texviews.
        titleView.setText(this.title);
        contentView.setText(this.content);

        // If custom view is set.
        if (customView != null) {
            LinearLayout titleLayout = findViewById(R.id.title_layout);

            // Define the dimensions of the custom view.
            LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lParams.leftMargin = (int) ScreenLayout.INSTANCE.dpToPx(10.0f);
            lParams.topMargin = (int) ScreenLayout.INSTANCE.dpToPx(5.0f);
            lParams.gravity = Gravity.CENTER_VERTICAL;

            // Add the custom view to the dialog's title layout.
            titleLayout.addView(this.customView, lParams);
        }

        // Set button layout type.
        switch (this.type) {
            case ok:
                okButton.setVisibility(View.VISIBLE);
                yesButton.setVisibility(View.GONE);
                noButton.setVisibility(View.GONE);
                break;
            case yesNo:
                okButton.setVisibility(View.GONE);
                yesButton.setVisibility(View.VISIBLE);
                noButton.setVisibility(View.VISIBLE);
                break;
        }

        // Set buttons' click listeners.
        okButton.setOnClickListener(this);
        yesButton.setOnClickListener(this);
        noButton.setOnClickListener(this);

        // Touching outside does not close the dialog, so an answer comes only from a button or
        // back.
        setCanceledOnTouchOutside(false);
    }

    /**
     * The callback listener for the result of the dialog.
     */
    public interface Listener {

        /**
         * Called on the dialog's button click listener.
         *
         * @param result The result of the clicked button ([ConfirmDialog.Answer.ok],
         * [ConfirmDialog.Answer.yes], [ConfirmDialog.Answer.no] or [ConfirmDialog.Answer.nothing]).
         */
        void onChoice(Answer result);
    }
}
