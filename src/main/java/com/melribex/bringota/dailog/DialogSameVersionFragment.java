/*
 * Shows a non-cancelable dialog for the given BleModel. Yes only closes it; no closes it and, when
 * the host is SearchDeviceActivity, also calls that activity's quitApp. The model is held only in
 * a field, not in the arguments.
 */
package com.melribex.bringota.dailog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;

import com.melribex.bringota.BleModel;
import com.melribex.bringota.R;
import com.melribex.bringota.SearchDeviceActivity;
import com.melribex.bringota.databinding.DialogSameVersionFragmentBinding;

public class DialogSameVersionFragment extends BaseDialogFragment {
    BleModel bleModel;
    DialogSameVersionFragmentBinding binding;

    public static DialogSameVersionFragment newInstance(BleModel bleModel) {
        DialogSameVersionFragment dialogSameVersionFragment = new DialogSameVersionFragment();
        dialogSameVersionFragment.setBleModel(bleModel);
        return dialogSameVersionFragment;

    }

    public BleModel getBleModel() {
        return bleModel;
    }

    public void setBleModel(BleModel bleModel) {
        this.bleModel = bleModel;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = DataBindingUtil.inflate(inflater, R.layout.dialog_same_version_fragment, container, false);
        return binding.getRoot();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setCancelable(false);
        // With no model set, the layout is shown without model data.
        if (bleModel != null)
            binding.setBleModel(bleModel);

        binding.buttonYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        binding.buttonNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // Under any other host activity, no does the same as yes.
                if (getActivity() instanceof SearchDeviceActivity) {
                    ((SearchDeviceActivity) getActivity()).quitApp();
                }

            }
        });

    }
}
