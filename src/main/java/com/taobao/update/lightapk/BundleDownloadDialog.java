/*
 * Wraps an Android Dialog that shows a white rounded card with a title, subtitle, body text, two
 * buttons and an LVLineText progress view. The constructor inflates the layout, styles the card
 * and adds the progress view hidden into the body container. Callers fill the texts and click
 * listeners through the setters, then call show. startDownload switches the card into progress
 * mode by hiding the negative button and body and revealing the progress view, after which
 * publishProgress values are visible; dismiss closes the dialog.
 */
package com.taobao.update.lightapk;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.v7.widget.CardView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class BundleDownloadDialog {
    /**
     * Progress view built in code rather than found in the layout; it stays GONE until
     * startDownload.
     */
    private LVLineText progressText;
    private Dialog dialog;
    private CardView cardView;
    private TextView titleView;
    private TextView subTitleView;
    private TextView bodyView;
    private Button positiveButton;
    private Button negativeButton;
    private LinearLayout buttonsPanel;

    public BundleDownloadDialog(Activity context) {
        dialog = new Dialog(context, 0);
        // A transparent window background lets only the card's own rounded, shadowed shape show.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Window features must be requested before content is set, so this has to precede
        // setContentView at the end of the constructor.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        ViewGroup rootView = (ViewGroup) LayoutInflater.from(context.getApplicationContext()).inflate(R.layout.dialog_alert, null);

        cardView = (CardView) rootView.findViewById(R.id.card_view);
        titleView = (TextView) rootView.findViewById(R.id.title);
        subTitleView = (TextView) rootView.findViewById(R.id.sub_title);
        bodyView = (TextView) rootView.findViewById(R.id.body);
        positiveButton = (Button) rootView.findViewById(R.id.position);
        negativeButton = (Button) rootView.findViewById(R.id.negative);
        buttonsPanel = (LinearLayout) rootView.findViewById(R.id.buttons_panel);

        // Sizes below are in dp and are converted to pixels with this factor; at density 3.0 the
        // radius is 24 px and the elevation 30 px.
        float density = context.getResources().getDisplayMetrics().density;
        cardView.setRadius(8 * density);
        // setElevation exists only from API 21; older devices get just the CardView's own shadow.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cardView.setElevation(10 * density);
        }
        // Compat padding reserves room around the card so its shadow is not clipped.
        cardView.setUseCompatPadding(true);
        cardView.setCardBackgroundColor(Color.WHITE);

        /*做一些定制化的布局调整*/
        FrameLayout flParent = (FrameLayout) rootView.findViewById(R.id.fl_body_container);
        LVLineText progressText = new LVLineText(flParent.getContext());
        // The progress strip is 30 dp high, for example 90 px at density 3.0; the int cast drops
        // any fractional pixel.
        FrameLayout.LayoutParams progressLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (30 * density));
        progressLp.topMargin = (int) (8 * density);
        progressLp.leftMargin = progressLp.rightMargin = (int) (16 * density);
        progressLp.gravity = Gravity.CENTER;
        flParent.addView(progressText, progressLp);
        // Hidden until startDownload switches the dialog into progress mode.
        progressText.setVisibility(View.GONE);

        progressText.setViewColor(Color.rgb(196, 196, 196));
        progressText.setTextColor(Color.rgb(255, 69, 0));
        this.progressText = progressText;
        dialog.setContentView(rootView);
        // Touching outside does not close the dialog, so the user must use a button or the back
        // key.
        dialog.setCanceledOnTouchOutside(false);
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }


    public void publishProgress(int progress) {
        // The value goes to LVLineText unchanged; no range check is done here.
        progressText.setValue(progress);
    }

    public void setBody(String body) {
        bodyView.setText(body);
    }


    public void setNegativeButtonText(String negativeButtonText) {
        negativeButton.setText(negativeButtonText);
    }

    public void setOnNegativeClicked(View.OnClickListener listener) {
        negativeButton.setOnClickListener(listener);
    }

    public void setOnPositiveClicked(View.OnClickListener listener) {
        positiveButton.setOnClickListener(listener);
    }

    public void setPositiveButtonText(String positiveButtonText) {
        positiveButton.setText(positiveButtonText);
    }

    public void setSubTitle(String subTitle) {
        subTitleView.setText(subTitle);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void show() {
        if (dialog != null) {
            dialog.show();
        }
    }

    public void startDownload() {
        negativeButton.setVisibility(View.GONE);
        // Only the label changes; any positive click listener already set stays attached.
        positiveButton.setText("请稍后");
        // INVISIBLE rather than GONE keeps the body's space in the layout, so the card does not
        // shrink when the progress view appears.
        bodyView.setVisibility(View.INVISIBLE);
        progressText.setVisibility(View.VISIBLE);
    }
}
