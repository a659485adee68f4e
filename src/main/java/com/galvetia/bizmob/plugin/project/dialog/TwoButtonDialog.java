/*
 * Shows a modal two-button prompt tied to a WebView. The OK button dismisses the dialog and
 * finishes the host activity. The cancel button loads cancelUrl into the WebView and closes the
 * dialog unless finishUrl is about:blank.
 */
package com.galvetia.bizmob.plugin.project.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.TextView;

import com.coway.iocare.R;
import com.galvetia.bizmob.core.util.log.AppLogger;

public class TwoButtonDialog extends Dialog implements View.OnClickListener {
    private Context context;
    private WebView webView;
    private final String title;
    private final String contents;
    private final String okText;
    private final String cancelText;
    private final String extraText;
    private String cancelUrl;
    private String finishUrl;

    private TextView titleView;
    private TextView contentsView;
    private TextView okButton;
    private TextView cancelButton;

    /**
     * context must be an Activity, because onClick casts it in order to finish the screen.
     */
    public TwoButtonDialog(Context context, WebView webView,String cancelUrl,String finishUrl, String title, String contents, String okText, String cancelText, String extraText) {
        super(context);
        this.context = context;
        this.webView = webView;
        this.cancelUrl = cancelUrl;
        this.finishUrl = cancelUrl;
        this.title = title;
        this.contents = contents;
        this.okText = okText;
        this.cancelText = cancelText;
        this.extraText = extraText;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requesting the no-title feature only works before setContentView adds content.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_basic_two_button);
        // A transparent window background leaves only the layout's own drawing visible.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        setupViews();
    }

    private void setupViews() {
        titleView = findViewById(R.id.tv_dialog_edit_title);
        contentsView = findViewById(R.id.tv_dialog_edit_contents);
        okButton = findViewById(R.id.tv_dialog_edit_ok);
        cancelButton = findViewById(R.id.tv_dialog_edit_cancel);

        // An empty title hides the title view.
        if(title.equalsIgnoreCase("")) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setText(title);
        }
        contentsView.setText(contents);

        okButton.setText(okText);
        okButton.setOnClickListener(this);

        cancelButton.setText(cancelText);
        cancelButton.setOnClickListener(this);

        // Back presses and outside taps are ignored, so one of the two buttons must close the
        // dialog.
        setCancelable(false);
    }

    @Override
    public void onClick(View v) {
        if (v == okButton) {
            dismiss();  // 다이얼로그 종료

            ((Activity)context).finish(); // 앱 종료
        }

        else if (v == cancelButton) {
            AppLogger.debug("!!", "mBtCancel");

            // With a null WebView, the cancel button does nothing and the dialog stays open.
            if (webView != null) {
                AppLogger.debug("mFinishUrl", finishUrl);
                webView.loadUrl(cancelUrl);
                // The about:blank check ignores case. When it matches, the dialog stays up while
                // the WebView shows cancelUrl.
                if (!finishUrl.equalsIgnoreCase("about:blank")) {
                    dismiss();
                }
            }
        }
    }
}
