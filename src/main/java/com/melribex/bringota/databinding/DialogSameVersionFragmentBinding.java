package com.melribex.bringota.databinding;

import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;

import com.melribex.bringota.BleModel;

/**
 * Data binding of dialog_same_version_fragment, in the form the Android build generates it.
 */
public abstract class DialogSameVersionFragmentBinding extends ViewDataBinding {
  @NonNull
  public final Button buttonNo;

  @NonNull
  public final Button buttonYes;

  @Bindable
  protected BleModel mBleModel;

  protected DialogSameVersionFragmentBinding(Object _bindingComponent, View _root, int _localFieldCount, Button buttonNo, Button buttonYes) {
    super(_bindingComponent, _root, _localFieldCount);
    this.buttonNo = buttonNo;
    this.buttonYes = buttonYes;
  }

  public abstract void setBleModel(@Nullable BleModel bleModel);
}
