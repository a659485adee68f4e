package com.galvetia.bizmob.view;

import android.app.Activity;

/**
 * 로그인 화면 자리 (BMCInit.loginClass). 별도 로그인 화면이 없다.
 */
public class DummyActivity extends Activity {
}
