/*
 * View binding for the activity_search_device layout: inflate builds the tree without a parent,
 * and the constructor looks up the scan views by id. The included toolbar is wrapped in its own
 * LayoutToolbarBinding rather than exposed as a raw view, so its children are reached through
 * layToolbar.
 */
package com.melribex.bringota.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.melribex.bringota.R;

/**
 * View binding of activity_search_device, in the form the Android build generates it.
 */
public final class ActivitySearchDeviceBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final Button btnRescane;

  @NonNull
  public final LayoutToolbarBinding layToolbar;

  @NonNull
  public final LinearLayout linearScanAgain;

  @NonNull
  public final RecyclerView recyclerDeviceList;

  @NonNull
  public final ImageView searchingImg;

  @NonNull
  public final LinearLayout searchingLayout;

  private ActivitySearchDeviceBinding(@NonNull View rootView) {
    this.rootView = rootView;
    this.btnRescane = rootView.findViewById(R.id.btnRescane);
    // The toolbar is an included layout, so its root view is found by the include's id and handed
    // to LayoutToolbarBinding.bind, which looks up the toolbar's own children inside it.
    this.layToolbar = LayoutToolbarBinding.bind(rootView.findViewById(R.id.layToolbar));
    this.linearScanAgain = rootView.findViewById(R.id.linearScanAgain);
    this.recyclerDeviceList = rootView.findViewById(R.id.recyclerDeviceList);
    this.searchingImg = rootView.findViewById(R.id.searchingImg);
    this.searchingLayout = rootView.findViewById(R.id.searchingLayout);
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySearchDeviceBinding inflate(@NonNull LayoutInflater inflater) {
    // The view is not attached to anything here; the caller must put getRoot() on screen, for
    // example as the activity's content view.
    return new ActivitySearchDeviceBinding(inflater.inflate(R.layout.activity_search_device, null, false));
  }
}
