package com.melribex.bringota.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.adapters.TextViewBindingAdapter;

import com.melribex.bringota.BR;
import com.melribex.bringota.BleModel;
import com.melribex.bringota.R;

/**
 * Binds dialog_dfu_confrim_fragment: the label txtDeviceName shows the model's deviceName.
 */
public class DialogDfuConfrimFragmentBindingImpl extends DialogDfuConfrimFragmentBinding {
  private static final SparseIntArray sViewsWithIds = new SparseIntArray();

  static {
    sViewsWithIds.put(R.id.txtDeviceName, 1);
    sViewsWithIds.put(R.id.buttonNo, 2);
    sViewsWithIds.put(R.id.buttonYes, 3);
  }

  @NonNull
  private final TextView mboundView1;

  private long mDirtyFlags = 0xffffffffffffffffL;

  public DialogDfuConfrimFragmentBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    this(bindingComponent, root, mapBindings(bindingComponent, root, 4, null, sViewsWithIds));
  }

  private DialogDfuConfrimFragmentBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    super(bindingComponent, root, 0, (Button) bindings[2], (Button) bindings[3]);
    this.mboundView1 = (TextView) bindings[1];
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized (this) {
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
    if (BR.bleModel == variableId) {
      setBleModel((BleModel) variable);
      return true;
    }
    return false;
  }

  @Override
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
    return false;
  }

  @Override
  protected void executeBindings() {
    long dirtyFlags;
    synchronized (this) {
      dirtyFlags = mDirtyFlags;
      mDirtyFlags = 0;
    }
    BleModel bleModel = mBleModel;
    if ((dirtyFlags & 0x3L) != 0) {
      TextViewBindingAdapter.setText(this.mboundView1, bleModel != null ? bleModel.deviceName : null);
    }
  }
}
