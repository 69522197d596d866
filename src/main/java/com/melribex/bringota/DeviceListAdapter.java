/*
 * Shows scanned BleModel devices in a RecyclerView, one row per model with name, address and a
 * version label, and turns a row tap into one of three dialogs. The adapter reads the list handed
 * to setData directly. Each tap compares the device's version against
 * Constants.APP_CURRENT_VERSION to pick the higher-version or same-version dialog, or opens the
 * DFU confirmation for DFU-named devices. Taps are ignored while the hosting SearchDeviceActivity
 * reports it is searching, and any exception in the tap handler is swallowed.
 */
package com.melribex.bringota;

import static com.melribex.bringota.Constants.APP_CURRENT_VERSION;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.melribex.bringota.app.BOTAApplication;
import com.melribex.bringota.dailog.DialogDfuConfrimFragment;
import com.melribex.bringota.dailog.DialogHigherVersionFragment;
import com.melribex.bringota.dailog.DialogSameVersionFragment;

import java.util.ArrayList;

public class DeviceListAdapter extends RecyclerView.Adapter<DeviceListAdapter.DeviceHolder> {

    ArrayList<BleModel> dataList;
    Context mContext;
    /**
     * Stored by the constructor, but the click handler takes its activity from the row view's
     * context instead.
     */
    SearchDeviceActivity searchDeviceActivity;

    public DeviceListAdapter(Context mContext, SearchDeviceActivity searchDeviceActivity) {
        this.mContext = mContext;
        this.searchDeviceActivity = searchDeviceActivity;
    }

    /**
     * Keeps the caller's list object rather than a copy, so later edits to it show on the next
     * bind; this method does not notify the RecyclerView itself.
     */
    public void setData(ArrayList<BleModel> dataList) {
        this.dataList = dataList;
    }

    @NonNull
    @Override
    public DeviceHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_devices, parent, false);
        // Replaces the inflated params so every row spans the parent's width and wraps its height.
        view.setLayoutParams(new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.WRAP_CONTENT));
        return new DeviceHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull DeviceHolder holder, int position) {
        BleModel bleModel = dataList.get(position);
        holder.txtName.setText(bleModel.deviceName);
        holder.txtAddress.setText(bleModel.deviceAddress);
        // DFU rows get an empty label; other rows show, for a major of 203, "ver 2.03", or just
        // "ver " when getVersion fails and returns empty.
        if (bleModel.hasValidData() && !bleModel.isDfu()){
            holder.txtVersion.setText("ver " + bleModel.getVersion());
        } else {
            holder.txtVersion.setText("");
        }
    }

    @Override
    public int getItemCount() {
        // Zero until setData supplies a list, so binding never runs against a null list.
        return dataList == null ? 0 : dataList.size();
    }

    public class DeviceHolder extends RecyclerView.ViewHolder {

        TextView txtName, txtAddress, txtVersion;

        public DeviceHolder(@NonNull View itemView) {
            super(itemView);

            txtName = itemView.findViewById(R.id.txtName);
            txtAddress = itemView.findViewById(R.id.txtAddress);
            txtVersion = itemView.findViewById(R.id.txtver);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // getAdapterPosition can be NO_POSITION (-1) while a row is being laid out
                        // or removed; that index error, like a context that is not a
                        // SearchDeviceActivity, ends in the empty catch and the tap does nothing.
                        BleModel bleModel = dataList.get(getAdapterPosition());
                        SearchDeviceActivity searchDeviceActivity = (SearchDeviceActivity) view.getContext();
                        if (searchDeviceActivity.isSearching()) {
                            return;
                        }

                        if (bleModel.isDfu()) {
                            FragmentManager fragmentManager = ((Activity) view.getContext()).getFragmentManager();
                            DialogDfuConfrimFragment df = DialogDfuConfrimFragment.newInstance(bleModel);
                            df.show(fragmentManager, "dfuConfirm");
                        } else {
                            if (bleModel.hasValidData()) {
                                // The dotted string is read as a float, so "2.03" becomes 2.03f;
                                // an empty version throws NumberFormatException and the tap is
                                // dropped silently.
                                Float deviceVersion = Float.valueOf(bleModel.getVersion());
                                // App newer than device: the adapter is stored on the application
                                // before the dialog opens and the activity is asked to wait for
                                // the next scan; equal versions open the same-version dialog, and
                                // a newer device gets no dialog.
                                if (APP_CURRENT_VERSION > deviceVersion) {
                                    BOTAApplication.application.deviceListAdapter = DeviceListAdapter.this;
                                    FragmentManager fragmentManager = ((Activity) view.getContext()).getFragmentManager();
                                    DialogHigherVersionFragment df = DialogHigherVersionFragment.newInstance(bleModel);
                                    df.isFailedType = false;
                                    df.show(fragmentManager, "higherVersion");
                                    searchDeviceActivity.waitNextScanUntilTimeOut();
                                } else if (APP_CURRENT_VERSION == deviceVersion) {
                                    FragmentManager fragmentManager = ((Activity) view.getContext()).getFragmentManager();
                                    DialogSameVersionFragment df = DialogSameVersionFragment.newInstance(bleModel);
                                    df.show(fragmentManager, "sameVersion");
                                }
                            }
                        }
                    } catch (Exception e) {

                    }
                }
            });
        }


    }
}
