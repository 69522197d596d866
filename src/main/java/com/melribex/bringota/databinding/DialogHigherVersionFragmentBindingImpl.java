package com.melribex.bringota.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.adapters.TextViewBindingAdapter;

import com.melribex.bringota.BR;
import com.melribex.bringota.BleModel;
import com.melribex.bringota.R;

/**
 * Binds dialog_higher_version_fragment: the label txtDeviceName shows the model's deviceName.
 */
public class DialogHigherVersionFragmentBindingImpl extends DialogHigherVersionFragmentBinding {
  private static final SparseIntArray sViewsWithIds = new SparseIntArray();

  static {
    sViewsWithIds.put(R.id.txtDeviceName, 1);
    sViewsWithIds.put(R.id.buttonNo, 2);
    sViewsWithIds.put(R.id.buttonYes, 3);
    sViewsWithIds.put(R.id.noText, 4);
    sViewsWithIds.put(R.id.progressCircular, 5);
    sViewsWithIds.put(R.id.textView2, 6);
    sViewsWithIds.put(R.id.txtDescription, 7);
    sViewsWithIds.put(R.id.txtDialogHeader, 8);
    sViewsWithIds.put(R.id.yesBackground, 9);
    sViewsWithIds.put(R.id.yesText, 10);
  }

  @NonNull
  private final TextView mboundView1;

  private long mDirtyFlags = 0xffffffffffffffffL;

  public DialogHigherVersionFragmentBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    this(bindingComponent, root, mapBindings(bindingComponent, root, 11, null, sViewsWithIds));
  }

  private DialogHigherVersionFragmentBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    super(bindingComponent, root, 0, (FrameLayout) bindings[2], (FrameLayout) bindings[3], (TextView) bindings[4], (ProgressBar) bindings[5], (TextView) bindings[6], (TextView) bindings[7], (TextView) bindings[8], (View) bindings[9], (TextView) bindings[10]);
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
