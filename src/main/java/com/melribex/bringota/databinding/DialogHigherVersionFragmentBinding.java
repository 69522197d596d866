/*
 * Abstract data binding for dialog_higher_version_fragment: it holds the dialog's buttons, texts,
 * progress indicator and background view, while BleModelBinding owns the device-name label and the
 * bleModel variable.
 */
package com.melribex.bringota.databinding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

/**
 * Data binding of dialog_higher_version_fragment: its views, on BleModelBinding for the label.
 */
public abstract class DialogHigherVersionFragmentBinding extends BleModelBinding {
  /**
   * buttonNo and buttonYes are FrameLayouts, not Buttons, unlike in the other two dialogs.
   */
  @NonNull
  public final FrameLayout buttonNo;

  @NonNull
  public final FrameLayout buttonYes;

  @NonNull
  public final TextView noText;

  @NonNull
  public final ProgressBar progressCircular;

  @NonNull
  public final TextView textView2;

  @NonNull
  public final TextView txtDescription;

  @NonNull
  public final TextView txtDialogHeader;

  /**
   * Typed as a plain View, so only View methods are available without a cast.
   */
  @NonNull
  public final View yesBackground;

  @NonNull
  public final TextView yesText;

  /**
   * The parameter order is the order in which the Impl casts slots 1 to 10, starting with the
   * label; reordering one without the other assigns views to the wrong fields.
   */
  protected DialogHigherVersionFragmentBinding(Object _bindingComponent, View _root, TextView label, FrameLayout buttonNo, FrameLayout buttonYes, TextView noText, ProgressBar progressCircular, TextView textView2, TextView txtDescription, TextView txtDialogHeader, View yesBackground, TextView yesText) {
    super(_bindingComponent, _root, label);
    this.buttonNo = buttonNo;
    this.buttonYes = buttonYes;
    this.noText = noText;
    this.progressCircular = progressCircular;
    this.textView2 = textView2;
    this.txtDescription = txtDescription;
    this.txtDialogHeader = txtDialogHeader;
    this.yesBackground = yesBackground;
    this.yesText = yesText;
  }
}
