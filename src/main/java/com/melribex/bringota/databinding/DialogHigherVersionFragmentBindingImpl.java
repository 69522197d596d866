/*
 * Concrete binding for dialog_higher_version_fragment: the static table assigns slots 1 to 10 by
 * view id, mapBindings fills an array from the root, and the private constructor casts each slot
 * to its field type. It then tags the root and invalidates so the label gets its first value.
 */
package com.melribex.bringota.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

import com.melribex.bringota.R;

/**
 * Binds dialog_higher_version_fragment; BleModelBinding puts the model's deviceName into the label.
 */
public class DialogHigherVersionFragmentBindingImpl extends DialogHigherVersionFragmentBinding {
  /**
   * Slot numbers here pair with the cast positions in the private constructor. Slot 1 is the label
   * that BleModelBinding writes.
   */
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

  public DialogHigherVersionFragmentBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    // 11 is the highest slot, 10, plus one.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 11, null, sViewsWithIds));
  }

  private DialogHigherVersionFragmentBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    // Each cast must match the real view type in the layout, or construction fails with a
    // ClassCastException. For example, slots 2 and 3 must be FrameLayouts.
    super(bindingComponent, root, (TextView) bindings[1], (FrameLayout) bindings[2], (FrameLayout) bindings[3], (TextView) bindings[4], (ProgressBar) bindings[5], (TextView) bindings[6], (TextView) bindings[7], (TextView) bindings[8], (View) bindings[9], (TextView) bindings[10]);
    setRootTag(root);
    // invalidateAll sets the dirty bit, so the device name is written on the first pending bind.
    invalidateAll();
  }
}
