/*
 * Shared data-binding logic for the three dialog layouts: each subclass passes in its
 * txtDeviceName label, and this class keeps one bleModel variable and shows its deviceName there.
 * setBleModel and invalidateAll mark dirty bits and request a rebind, and executeBindings later
 * takes and clears those bits and writes the label.
 */
package com.melribex.bringota.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;

import com.melribex.bringota.BR;
import com.melribex.bringota.BleModel;

/**
 * What the dialog layouts' data bindings share: the bleModel variable, whose deviceName the label
 * txtDeviceName shows.
 */
public abstract class BleModelBinding extends ViewDataBinding {
  @Bindable
  protected BleModel mBleModel;

  @NonNull
  private final TextView mboundView1;

  /**
   * Bit 0x1 marks a new bleModel and bit 0x2 a full invalidate. Starting with every bit set keeps
   * hasPendingBindings true until the first executeBindings.
   */
  private long mDirtyFlags = 0xffffffffffffffffL;

  protected BleModelBinding(Object _bindingComponent, View _root, TextView label) {
    super(_bindingComponent, _root, 0);
    this.mboundView1 = label;
  }

  @Override
  public void invalidateAll() {
    synchronized (this) {
      // This assigns rather than ORs, so any earlier bits are replaced by the invalidate bit,
      // which executeBindings still treats as dirty.
      mDirtyFlags = 0x2L;
    }
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized (this) {
      return mDirtyFlags != 0;
    }
  }

  @Override
  public boolean setVariable(int variableId, @Nullable Object variable) {
    // Only the bleModel variable is known here; any other id returns false.
    if (BR.bleModel == variableId) {
      setBleModel((BleModel) variable);
      return true;
    }
    return false;
  }

  public void setBleModel(@Nullable BleModel bleModel) {
    this.mBleModel = bleModel;
    synchronized (this) {
      mDirtyFlags |= 0x1L;
    }
    notifyPropertyChanged(BR.bleModel);
    super.requestRebind();
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    // No observable fields are registered, so changing deviceName inside an existing BleModel does
    // not update the label until setBleModel or invalidateAll runs again.
    return false;
  }

  @Override
  protected void executeBindings() {
    long dirtyFlags;
    synchronized (this) {
      // The flags are read and reset under the same lock that setBleModel and invalidateAll use,
      // so a change made during this bind sets fresh bits for the next pass instead of being lost.
      dirtyFlags = mDirtyFlags;
      mDirtyFlags = 0;
    }
    BleModel bleModel = mBleModel;
    // The mask 0x3 covers both bits. For example, after setBleModel the flags are 0x1, 0x1 & 0x3
    // is nonzero, and the label is rewritten.
    if ((dirtyFlags & 0x3L) != 0) {
      // A null model passes null as the text instead of dereferencing it.
      TextViewBindingAdapter.setText(this.mboundView1, bleModel != null ? bleModel.deviceName : null);
    }
  }
}
