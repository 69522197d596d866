/*
 * Shows a non-cancelable yes/no prompt for a BleModel. Yes stores the model's address in the
 * shared static Constants.DEVICE_ADRESS, opens DfuActivity and closes the dialog; no only closes
 * the dialog.
 */
package com.melribex.bringota.dailog;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;

import com.melribex.bringota.BleModel;
import com.melribex.bringota.BluetoothUtils;
import com.melribex.bringota.Constants;
import com.melribex.bringota.R;
import com.melribex.bringota.databinding.DialogDfuConfrimFragmentBinding;
import com.melribex.bringota.dfu.DfuActivity;

/**
 * Confirmation dialog shown before handing a device over to DfuActivity. The model is passed
 * through a setter; its address is also kept in the arguments, so a dialog recreated by the
 * system rebuilds the model from it.
 */
public class DialogDfuConfrimFragment extends BaseDialogFragment {
    BleModel bleModel;
    DialogDfuConfrimFragmentBinding binding;

    /**
     * The model must be non-null, because its address is read right away to fill the arguments
     * bundle.
     */
    public static DialogDfuConfrimFragment newInstance(BleModel bleModel) {
        DialogDfuConfrimFragment dialogDfuConfrimFragment = new DialogDfuConfrimFragment();
        dialogDfuConfrimFragment.setBleModel(bleModel);
        Bundle arguments = new Bundle();
        arguments.putString("deviceAddress", bleModel.deviceAddress);
        dialogDfuConfrimFragment.setArguments(arguments);
        return dialogDfuConfrimFragment;

    }

    public BleModel getBleModel() {
        return bleModel;
    }

    public void setBleModel(BleModel bleModel) {
        this.bleModel = bleModel;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = DataBindingUtil.inflate(inflater, R.layout.dialog_dfu_confrim_fragment, container, false);
        return binding.getRoot();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setCancelable(false);
        if (bleModel == null) {
            // Only the address is kept in the arguments, so the rebuilt model has null or zero for
            // its other constructor fields.
            bleModel = new BleModel(null, getArguments().getString("deviceAddress"), null, null, 0);
        }
        // The shown name is always rebuilt from the address, replacing any name the caller put on
        // the model.
        bleModel.deviceName = BluetoothUtils.getDfuNameFromAddress(bleModel.deviceAddress);
        binding.setBleModel(bleModel);
        binding.buttonYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The address goes into the shared static before the activity starts, since the
                // Intent itself carries no extras.
                Constants.DEVICE_ADRESS = bleModel.deviceAddress;
                Intent intent = new Intent(v.getContext(), DfuActivity.class);
                v.getContext().startActivity(intent);
                dismiss();
            }
        });
        binding.buttonNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

    }
}
