/*
 * View binding for the activity_main layout: inflate builds the view tree with no parent, and the
 * constructor looks up the three views by id once, so callers reach them through the public fields
 * and hand getRoot() to the screen.
 */
package com.melribex.bringota.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import com.melribex.bringota.R;

/**
 * View binding of activity_main, in the form the Android build generates it.
 */
public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final LinearLayout linearUpdateDigitalKey;

  @NonNull
  public final ProgressBar progressCircular;

  @NonNull
  public final TextView txtVersion;

  /**
   * Each field is looked up by id only here, against the freshly inflated tree, and never
   * refreshed.
   */
  private ActivityMainBinding(@NonNull View rootView) {
    this.rootView = rootView;
    this.linearUpdateDigitalKey = rootView.findViewById(R.id.linearUpdateDigitalKey);
    this.progressCircular = rootView.findViewById(R.id.progressCircular);
    this.txtVersion = rootView.findViewById(R.id.txtVersion);
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent and attachToRoot false, the caller must attach getRoot() to a window or
    // parent itself.
    return new ActivityMainBinding(inflater.inflate(R.layout.activity_main, null, false));
  }
}
