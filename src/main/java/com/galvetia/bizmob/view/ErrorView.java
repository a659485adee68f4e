package com.galvetia.bizmob.view;

/**
 * SHOW_WEB 으로 여는 웹 화면 (BMCInit.errorClass). MainFragment 와 같은 화면이다.
 */
public class ErrorView extends MainFragment {
}
