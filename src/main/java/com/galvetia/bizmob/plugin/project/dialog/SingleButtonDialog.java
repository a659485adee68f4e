/*
 * Shows a modal message with a single button, and pressing it finishes the host activity. The
 * action string given at construction decides what else happens. "appUpdate" first opens the app's
 * store page, and any other value clears the content update exit flag.
 */
package com.galvetia.bizmob.plugin.project.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.coway.iocare.R;
import com.galvetia.bizmob.view.ContentsUpdateView;

public class SingleButtonDialog extends Dialog implements View.OnClickListener{
    private Context context;
    private final String title;
    private final String contents;
    private final String okText;

    private TextView titleView;
    private TextView contentsView;
    private TextView okButton;

    private String action;

    /**
     * context must be an Activity, since onClick casts it in order to finish the screen.
     */
    public SingleButtonDialog(Context context, String title, String contents, String okText, String action) {
        super(context);
        this.context = context;
        this.title = title;
        this.contents = contents;
        this.okText = okText;

        this.action = action;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature has to be requested before setContentView adds content, or Android
        // throws.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_basic);
        setupViews();
    }

    private void setupViews() {
        titleView = findViewById(R.id.tv_dialog_edit_title);
        contentsView = findViewById(R.id.tv_dialog_edit_contents);
        okButton = findViewById(R.id.tv_dialog_edit_ok);

        // An empty title hides the title view entirely instead of leaving a blank row.
        if(title.equalsIgnoreCase("")) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setText(title);
        }
        contentsView.setText(contents);

        okButton.setText(okText);
        okButton.setOnClickListener(this);

        // The dialog is not cancelable, so back presses and outside taps do nothing and only the
        // button ends it.
        setCancelable(false);
    }

    @Override
    public void onClick(View v) {
        if (v == okButton) {
            if(action.equalsIgnoreCase("appUpdate")){
                dismiss(); // 다이얼로그 종료
                // The market: URI opens the store app at this package's listing, and the activity
                // is finished right after it is launched.
                Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                context.startActivity(intent);
                ((Activity)context).finish(); // 앱 종료
            }else{
                // Clearing the flag keeps an earlier exit request from cancelling a later S3
                // download, which checks this flag on each progress event.
                if(ContentsUpdateView.exitRequested){
                    ContentsUpdateView.exitRequested = false;
                }
                dismiss(); // 다이얼로그 종료
                cancel();
                ((Activity)context).finish(); // 앱 종료
            }
        }
    }
}
