/*
 * View binding for the toolbar layout: bind wraps a view that already exists and looks up the back
 * and rescan texts inside it, so it is used for the included toolbar rather than for inflating
 * one.
 */
package com.melribex.bringota.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import com.melribex.bringota.R;

/**
 * View binding of layout_toolbar, included in activity_search_device as layToolbar.
 */
public final class LayoutToolbarBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final TextView imgBack;

  @NonNull
  public final TextView reScanTextview;

  /**
   * Both lookups search only below rootView, which must be the toolbar's own root.
   */
  private LayoutToolbarBinding(@NonNull View rootView) {
    this.rootView = rootView;
    this.imgBack = rootView.findViewById(R.id.imgBack);
    this.reScanTextview = rootView.findViewById(R.id.reScanTextview);
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  /**
   * Nothing is inflated here; the binding reuses the given view as its root.
   */
  @NonNull
  public static LayoutToolbarBinding bind(@NonNull View rootView) {
    return new LayoutToolbarBinding(rootView);
  }
}
