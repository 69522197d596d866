/*
 * Concrete binding for dialog_same_version_fragment: a static id-to-slot table drives mapBindings
 * over the root, and the private constructor casts the filled slots to the label and two buttons,
 * tags the root and queues the first bind.
 */
package com.melribex.bringota.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

import com.melribex.bringota.R;

/**
 * Binds dialog_same_version_fragment; BleModelBinding puts the model's deviceName into the label.
 */
public class DialogSameVersionFragmentBindingImpl extends DialogSameVersionFragmentBinding {
  /**
   * Indexes 1 to 3 must stay in step with the casts in the private constructor.
   */
  private static final SparseIntArray sViewsWithIds = new SparseIntArray();

  static {
    sViewsWithIds.put(R.id.txtDeviceName, 1);
    sViewsWithIds.put(R.id.buttonNo, 2);
    sViewsWithIds.put(R.id.buttonYes, 3);
  }

  public DialogSameVersionFragmentBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    // The array has 4 entries because the highest slot used is 3.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 4, null, sViewsWithIds));
  }

  private DialogSameVersionFragmentBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    super(bindingComponent, root, (TextView) bindings[1], (Button) bindings[2], (Button) bindings[3]);
    setRootTag(root);
    // This queues the first bind, which writes the model's deviceName, or null if no model has
    // been set yet.
    invalidateAll();
  }
}
