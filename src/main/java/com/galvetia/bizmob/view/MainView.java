package com.galvetia.bizmob.view;

/**
 * 메인 화면 (BMCInit.mainClass). MainFragment 와 같은 화면이다.
 */
public class MainView extends MainFragment {
}
