/*
 * Shows a crash log file as text. onCreate finds its layout and views by name through ResourceUtil
 * and titles the screen with the file name extra. It then reads the whole file from the path extra
 * into one string and sets it on the text view.
 */
package com.galvetia.bizmob.core.view.crash;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galvetia.bizmob.core.util.image.ResourceUtil;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * @class CrashLogViewerActivity.java
 * @brief 크래시 로그 파일 하나의 내용을 보여준다. (extras: logFilePath, logFileName)
 */
public class CrashLogViewerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(ResourceUtil.getLayoutId(CrashLogViewerActivity.this, "activity_log_viewer"));
        setTitle(getIntent().getStringExtra("logFileName"));

        Button bt_close = (Button) findViewById(ResourceUtil.getViewId(CrashLogViewerActivity.this, "bt_close"));
        bt_close.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                CrashLogViewerActivity.this.finish();
            }
        });

        TextView tv_log = (TextView) findViewById(ResourceUtil.getViewId(CrashLogViewerActivity.this, "tv_log"));
        StringBuilder log = new StringBuilder();
        try {
            BufferedReader reader = new BufferedReader(new FileReader(getIntent().getStringExtra("logFilePath")));
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine drops line endings, so each line gets a newline added back.
                log.append(line).append("\n");
            }
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
            // On a read error its message is appended after any lines already read, and the screen
            // stays open showing it.
            log.append(e.getMessage());
        }
        tv_log.setText(log.toString());
    }
}
