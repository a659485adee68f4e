/*
 * Shows AppLogger's shared log buffer in a transparent window with no title bar, and a close
 * button finishes the activity. The text is read once in onCreate, so lines logged while the
 * screen is open appear only after it is reopened.
 */
package com.galvetia.bizmob.view.log;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.galvetia.bizmob.core.util.image.ResourceUtil;
import com.galvetia.bizmob.core.util.log.AppLogger;

public class LogViewerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // remove title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // transparent to background
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        // requestWindowFeature has to run before setContentView, which is why the window setup
        // comes first. Layout and view ids are looked up by name through ResourceUtil.
        setContentView(ResourceUtil.getLayoutId(LogViewerActivity.this, "activity_log_viewer"));

        Button bt_close = (Button) findViewById(ResourceUtil.getViewId(LogViewerActivity.this, "bt_close"));
        bt_close.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogViewerActivity.this.finish();
            }
        });

        TextView tv_log = (TextView) findViewById(ResourceUtil.getViewId(LogViewerActivity.this, "tv_log"));
        tv_log.setText(AppLogger.logBuffer.toString());
    }
}
