/*
 * Abstract data binding for dialog_same_version_fragment: it holds the Yes and No buttons, and
 * BleModelBinding supplies the device-name label and the bleModel variable.
 */
package com.melribex.bringota.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;

/**
 * Data binding of dialog_same_version_fragment: its views, on BleModelBinding for the label.
 */
public abstract class DialogSameVersionFragmentBinding extends BleModelBinding {
  @NonNull
  public final Button buttonNo;

  @NonNull
  public final Button buttonYes;

  /**
   * The Impl passes slot 1 as the label, then slot 2 as No and slot 3 as Yes.
   */
  protected DialogSameVersionFragmentBinding(Object _bindingComponent, View _root, TextView label, Button buttonNo, Button buttonYes) {
    super(_bindingComponent, _root, label);
    this.buttonNo = buttonNo;
    this.buttonYes = buttonYes;
  }
}
