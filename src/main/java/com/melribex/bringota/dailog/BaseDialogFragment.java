package com.melribex.bringota.dailog;

import android.app.DialogFragment;

/**
 * Common base of the app's dialogs, which are shown through android.app.FragmentManager.
 */
public class BaseDialogFragment extends DialogFragment {
}
