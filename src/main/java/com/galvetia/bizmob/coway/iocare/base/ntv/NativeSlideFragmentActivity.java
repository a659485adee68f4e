package com.galvetia.bizmob.coway.iocare.base.ntv;

import com.galvetia.bizmob.coway.iocare.base.SlideFragmentActivity;

/**
 * NativeInit 의 시작 화면 (splashClass). SlideFragmentActivity 와 같은 순서로 시작한다.
 */
public class NativeSlideFragmentActivity extends SlideFragmentActivity {
}
