package com.galvetia.bizmob.view.nativeview;

import com.galvetia.bizmob.view.MainFragment;

/**
 * NativeInit 의 메인 화면 (mainClass). MainFragment 와 같은 화면이다.
 */
public class NativeMainView extends MainFragment {
}
