/*
 * Connects the activity's annotated fields to views in a given root and wires the back icon's
 * clicks to backButtonClicked. The constructor looks up each required view by id, casts it to the
 * field's type and stores it on the target. unbind clears those fields and the click listener, and
 * it must run only once.
 */
package com.galvetia.bizmob.plugin.project.custom;

import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.coway.iocare.R;

public class CowayCustomWebviewActivity_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind; it is what makes a second unbind fail.
   */
  private CowayCustomWebviewActivity target;

  /**
   * Kept only so unbind can remove the click listener it installed.
   */
  private View backButtonView;

  public CowayCustomWebviewActivity_ViewBinding(final CowayCustomWebviewActivity target,
      View source) {
    this.target = target;

    View view;
    // ButterKnife's findRequired lookups throw when the id is absent from the layout, rather than
    // leaving a null field.
    target.mTvActionbarTitle = Utils.findRequiredViewAsType(source, R.id.tv_actionbar_title, "field 'mTvActionbarTitle'", TextView.class);
    view = Utils.findRequiredView(source, R.id.iv_actionbar_back, "field 'mIvActionbarBack' and method 'backButtonClicked'");
    target.mIvActionbarBack = Utils.castView(view, R.id.iv_actionbar_back, "field 'mIvActionbarBack'", ImageView.class);
    backButtonView = view;
    // ButterKnife's debouncing listener drops rapid repeated clicks before forwarding them to
    // backButtonClicked.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.backButtonClicked();
      }
    });
    target.mActivityContents = Utils.findRequiredView(source, R.id.activity_contents, "field 'mActivityContents'");
    target.mWvTansanOrder = Utils.findRequiredViewAsType(source, R.id.wv_tansan_order, "field 'mWvTansanOrder'", WebView.class);
  }

  @Override
  public void unbind() {
    CowayCustomWebviewActivity target = this.target;
    // Reached when unbind runs a second time.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTvActionbarTitle = null;
    target.mIvActionbarBack = null;
    target.mActivityContents = null;
    target.mWvTansanOrder = null;

    backButtonView.setOnClickListener(null);
    backButtonView = null;
  }
}
