/*
 * Runs a handshake with the device before a DFU starts. On yes it connects through RxAndroidBle,
 * or reuses a live connection, subscribes to notifications on one characteristic, writes a fixed
 * command to another and waits for a reply. A reply of "EE" stores the model and its converted
 * address in Constants and opens DfuActivity. Any other reply, or the 10-second retryRunnable,
 * puts the dialog back into the retry view. isWaiting, the shared ReplayingShare connection
 * observable and compositeDisposable link these callbacks, and a failed-type instance skips the
 * handshake and offers DfuActivity.retry instead.
 */
package com.melribex.bringota.dailog;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;

import com.melribex.bringota.BleModel;
import com.melribex.bringota.BluetoothUtils;
import com.melribex.bringota.Constants;
import com.melribex.bringota.R;
import com.melribex.bringota.Util;
import com.melribex.bringota.app.BOTAApplication;
import com.melribex.bringota.ble.HexString;
import com.melribex.bringota.databinding.DialogHigherVersionFragmentBinding;
import com.melribex.bringota.dfu.DfuActivity;
import com.jakewharton.rx.ReplayingShare;
import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.PublishSubject;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class DialogHigherVersionFragment extends BaseDialogFragment {

    /**
     * Created in onActivityCreated on the main thread, so the runnables it posts may touch views.
     */
    private Handler handler;
    BleModel bleModel;
    DialogHigherVersionFragmentBinding binding;
    /**
     * Read only by retryRunnable, to log the elapsed seconds.
     */
    long startTime;
    /**
     * Set together with dfuErrorMsg only by the four-argument newInstance, and read only by
     * retryView to pick the failure text.
     */
    DfuActivity.DFU_ERROR dfu_error;
    private UUID write_characteristicUuid = UUID
            .fromString(Constants.CHARACTERISTIC_UUID);
    private UUID read_characteristicUuid = UUID
            .fromString("68f73106-185e-4aa9-b932-aa23d6ed45fb");
    /**
     * An emission here ends the connection observable through takeUntil, which closes the shared
     * connection for all subscribers.
     */
    private PublishSubject<Boolean> disconnectTriggerSubject = PublishSubject
            .create();
    private Observable<RxBleConnection> connectionObservable;
    private final CompositeDisposable compositeDisposable = new CompositeDisposable();
    private RxBleDevice bleDevice;
    /**
     * Set true when a handshake starts, and set false only in retryView.
     */
    private boolean isWaiting = false;
    public boolean isFailedType = false;
    String dfuErrorMsg = "";


    public static DialogHigherVersionFragment newInstance(BleModel bleModel) {
        DialogHigherVersionFragment dialogHigherVersionFragment = new DialogHigherVersionFragment();
        dialogHigherVersionFragment.setBleModel(bleModel);
        return dialogHigherVersionFragment;

    }

    /**
     * These values are held only in fields, not in the arguments bundle.
     */
    public static DialogHigherVersionFragment newInstance(BleModel bleModel, boolean isFailedType, DfuActivity.DFU_ERROR error, String errorMsg) {
        DialogHigherVersionFragment dialogHigherVersionFragment = new DialogHigherVersionFragment();
        dialogHigherVersionFragment.setBleModel(bleModel);
        dialogHigherVersionFragment.isFailedType = isFailedType;
        dialogHigherVersionFragment.dfu_error = error;
        dialogHigherVersionFragment.dfuErrorMsg = errorMsg;
        return dialogHigherVersionFragment;

    }

    public BleModel getBleModel() {
        return bleModel;
    }

    public void setBleModel(BleModel bleModel) {
        this.bleModel = bleModel;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = DataBindingUtil.inflate(inflater, R.layout.dialog_higher_version_fragment, container, false);
        binding.txtDialogHeader.setText(R.string.bring_dogital_key_update);
        return binding.getRoot();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setCancelable(false);
        handler = new Handler();
        // The method keeps running after this; the bleModel check below skips all device setup, so
        // only the no button is wired.
        if (isFailedType && bleModel == null) {
            dismiss();
            getActivity().finish();
        }
        if (bleModel != null) {
            if (isFailedType) {
                // In failed mode the shown model uses the address from
                // getDfuAddressWithoutDfuMode, with a name derived from it, while bleDevice below
                // still uses the original deviceAddress.
                BleModel failedModel = new BleModel(null, bleModel.getDfuAddressWithoutDfuMode(), bleModel.beaconMajor,
                        bleModel.beaconMinor, bleModel.RSSI);
                failedModel.deviceName = BluetoothUtils.getDfuNameFromAddress(failedModel.deviceAddress);
                binding.setBleModel(failedModel);
            } else
                binding.setBleModel(bleModel);

            // The observable is only built here; nothing connects until onConnectToggleClick
            // subscribes to it.
            bleDevice = BOTAApplication.getRxBleClient(getActivity()).getBleDevice(this.bleModel.deviceAddress);
            connectionObservable = prepareConnectionObservable();
            if (!isFailedType) {
                binding.txtDescription.setVisibility(View.VISIBLE);
                // Yes acts only when Constants.APP_HAS_FILE is true, otherwise it just plays the
                // fade. A live connection goes straight to the write; notifications are subscribed
                // only on the connect path in onConnectToggleClick.
                binding.buttonYes.setOnClickListener(v -> {
                    startAnimation(v);
                    if (Constants.APP_HAS_FILE) {
                        // While isWaiting is true, connection and notification errors are
                        // swallowed and only retryRunnable returns the dialog to the retry view.
                        isWaiting = true;
                        startTime = System.currentTimeMillis();
                        handler.postDelayed(retryRunnable, 10 * 1000);
                        setFirstLayout();
                        if (isConnected()) {
                            onWriteClick();
                            return;
                        } else {
                            onConnectToggleClick();
                            return;
                        }
                    }
                });
                // showProgress(false) resets the description text and shows both buttons, and the
                // description is then hidden until yes is tapped.
                showProgress(false);
                binding.txtDescription.setVisibility(View.INVISIBLE);
            } else {
                // Failed mode goes straight to the retry layout, which rewires both buttons.
                retryView();
            }
        }

        // This runs after retryView, so in failed mode this listener replaces retryView's no
        // listener, and no finishes the activity instead of calling quitApp.
        binding.buttonNo.setOnClickListener(v -> {
            startAnimation(v);
            dismiss();
            if (getActivity() instanceof DfuActivity) {
                getActivity().finish();
            }
        });

    }

    /**
     * establishConnection(false) connects directly, without auto-connect. ReplayingShare shares
     * one connection and replays the latest RxBleConnection to later subscribers, such as
     * onWriteClick and onNotifyClick.
     */
    private Observable<RxBleConnection> prepareConnectionObservable() {
        return bleDevice
                .establishConnection(false)
                .takeUntil(disconnectTriggerSubject)
                .compose(ReplayingShare.instance());
    }


    /**
     * Switches to the waiting layout and cancels the spinner timer. Both buttons get listeners
     * that only animate, so taps do nothing while waiting, and no is hidden.
     */
    private void setFirstLayout() {
        binding.progressCircular.removeCallbacks(progressTimeoutRunnable);
        binding.txtDialogHeader.setText(R.string.updating);
        binding.yesBackground.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#295eac")));
        binding.yesText.setText(R.string.waiting_for_device_communication);
        binding.textView2.setVisibility(View.GONE);
        binding.txtDescription.setVisibility(View.VISIBLE);
        binding.txtDescription.setText(R.string.waiting_for_lamp_to_flash_purple);
        binding.buttonNo.setOnClickListener(v -> startAnimation(v));
        binding.buttonYes.setOnClickListener(v -> startAnimation(v));
        binding.buttonNo.setVisibility(View.GONE);

    }

    /**
     * Clearing isWaiting lets later connection and notification errors reach this view again. Both
     * timers are cancelled before the buttons are rewired.
     */
    private void retryView() {
        isWaiting = false;
        binding.progressCircular.removeCallbacks(progressTimeoutRunnable);
        handler.removeCallbacks(retryRunnable);
        binding.txtDescription.setVisibility(View.GONE);
        binding.yesBackground.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#ba5454")));
        binding.txtDialogHeader.setText(R.string.bring_dogital_key_update);
        binding.textView2.setVisibility(View.VISIBLE);

        if (!isFailedType)
            binding.textView2.setText(R.string.continue_to_update);
        else {
            // TIME_OUT gets its own string whatever the message says. Otherwise the generic
            // callback string is shown, followed by dfuErrorMsg when that is non-empty.
            if (dfu_error == DfuActivity.DFU_ERROR.TIME_OUT)
                binding.textView2.setText(getString(R.string._dfu_failed_timeout));
            else if (TextUtils.isEmpty(dfuErrorMsg))
                binding.textView2.setText(getString(R.string._dfu_callback));
            else
                binding.textView2.setText(getString(R.string._dfu_callback) + " " + dfuErrorMsg);

        }

        binding.yesText.setText(R.string.yes);
        binding.noText.setText(R.string.no);
        binding.buttonNo.setOnClickListener(v -> {
            startAnimation(v);
            dismiss();
            if (getActivity() instanceof DfuActivity) {
                ((DfuActivity) getActivity()).quitApp();
            }

        });
        binding.buttonYes.setOnClickListener(v -> {
            startAnimation(v);
            // Failed mode hands the retry to the DfuActivity host. Normal mode restarts the
            // handshake and its timer just as the first yes does.
            if (isFailedType) {
                dismiss();
                if (getActivity() instanceof DfuActivity)
                    ((DfuActivity) getActivity()).retry();
            } else if (Constants.APP_HAS_FILE) {
                isWaiting = true;
                startTime = System.currentTimeMillis();
                handler.postDelayed(retryRunnable, 10 * 1000);
                setFirstLayout();
                if (isConnected()) {
                    onWriteClick();
                    return;
                } else {
                    // Drops a connection attempt still pending from before, so only one attempt
                    // sets up notifications and writes.
                    compositeDisposable.clear();
                    onConnectToggleClick();
                    return;
                }
            }
        });
        binding.buttonNo.setVisibility(View.VISIBLE);

    }

    public void onWriteClick() {
        // Does nothing when not connected; the shown callers either check first or call it from
        // the connection callback.
        if (isConnected()) {
            // firstOrError takes the replayed connection and writes the fixed command once. A
            // write failure is only logged, so the pending retryRunnable is what brings the retry
            // view back.
            Disposable disposable = connectionObservable
                    .firstOrError()
                    .flatMap(rxBleConnection -> rxBleConnection.writeCharacteristic(write_characteristicUuid, HexString.hexToBytes("4252494e474e545f4446555245414459")))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            bytes -> onWriteSuccess(),
                            this::onWriteFailure
                    );

            // Kept in compositeDisposable so onPause, or the clear before a reconnect in
            // retryView, cancels it.
            compositeDisposable.add(disposable);

        }
    }

    private boolean isConnected() {
        return bleDevice.getConnectionState() == RxBleConnection.RxBleConnectionState.CONNECTED;
    }

    /**
     * setupNotification emits an inner observable, which is flattened so each value reaches
     * onNotificationReceived on the main thread; notificationHasBeenSetUp only logs.
     */
    public void onNotifyClick() {
        if (isConnected()) {
            final Disposable disposable = connectionObservable
                    .flatMap(rxBleConnection -> rxBleConnection.setupNotification(read_characteristicUuid))
                    .doOnNext(notificationObservable -> getActivity().runOnUiThread(
                            this::notificationHasBeenSetUp
                    ))
                    .flatMap(notificationObservable -> notificationObservable)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            this::onNotificationReceived,
                            this::onNotificationSetupFailure
                    );

            compositeDisposable.add(disposable);

        }
    }

    /**
     * Ignored while isWaiting, so a drop during the handshake leaves the waiting layout up until
     * retryRunnable fires.
     */
    private void onConnectionFailure(final Throwable throwable) {
        if (!isWaiting) {
            Util.Log(getClass().getSimpleName(), "Connection error: " + throwable);
            showProgress(false);
            Util.Log("Retry Dialog", "Connection error");
            Util.Log("Retry Dialog", "Connection error retry");
            retryView();
        }


    }

    /**
     * Runs when the connection observable completes, for example after triggerDisconnect makes
     * takeUntil end it.
     */
    private void onConnectionFinished() {
        showProgress(false);
    }

    /**
     * Restarts the 10-second window from this moment, so the device gets the full window to reply
     * once the write has gone through.
     */
    private void onWriteSuccess() {
        Util.Log(getClass().getSimpleName(), "Write success");
        setFirstLayout();
        handler.removeCallbacks(retryRunnable);
        handler.postDelayed(retryRunnable, 10 * 1000);

    }

    private void onWriteFailure(final Throwable throwable) {
        Util.Log(getClass().getSimpleName(), "Write error: " + throwable);
    }

    private void onNotificationReceived(byte[] bytes) {
        Util.Log(getClass().getSimpleName(), "Change: " + HexString.bytesToHex(bytes));
        // The reply is compared as hex text; "EE" is the only value that starts DFU.
        String status = HexString.bytesToHex(bytes);
        if (status.equals("EE")) {
            // The stored address is the converted one, not bleModel.deviceAddress, and both
            // statics are set before DfuActivity starts.
            Constants.DEVICE_ADRESS = bleModel.getDfuAddressWithoutDfuMode();
            Constants.BLE_DEVICE = bleModel;
            startActivity(new Intent(getActivity(), DfuActivity.class));
            dismiss();
            getActivity().finish();
        } else {
            Util.Log("Retry Dialog", "notification success error");
            // Any other reply is ignored while waiting, and becomes a retry only after isWaiting
            // is cleared.
            if (!isWaiting) {
                Util.Log("Retry Dialog", "notification success error retry");
                retryView();
            }
        }
    }

    /**
     * Static, so every button listener can share it; no duration is set here.
     */
    public static void startAnimation(View view) {
        AlphaAnimation btnAnim = new AlphaAnimation(1f, 0.2f);
        view.startAnimation(btnAnim);
    }

    private void onNotificationSetupFailure(final Throwable throwable) {
        Util.Log(getClass().getSimpleName(), "Notifications error: " + throwable);
        Util.Log("Retry Dialog", "Notifications error");
        if (!isWaiting) {
            Util.Log("Retry Dialog", "Notifications error retry");
            retryView();
        }
    }

    private void notificationHasBeenSetUp() {
        Util.Log(getClass().getSimpleName(), "Notifications has been set up");
    }


    /**
     * Subscribers end through completion rather than an error, so onConnectionFinished runs
     * instead of onConnectionFailure.
     */
    private void triggerDisconnect() {
        disconnectTriggerSubject.onNext(true);
    }

    /**
     * When connected, this disconnects instead. Otherwise, on connecting it requests notifications
     * first and then queues the write.
     */
    public void onConnectToggleClick() {
        if (isConnected()) {
            triggerDisconnect();
        } else {
            final Disposable disposable = connectionObservable
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe(disposable1 -> Util.Log(getClass().getSimpleName(), "Hey, connecting..."))
                    .subscribe(
                            rxBleConnection -> {
                                onNotifyClick();
                                Util.Log(getClass().getSimpleName(), "Hey, connection has been established!");
                                onWriteClick();
                            },
                            this::onConnectionFailure,
                            this::onConnectionFinished
                    );

            compositeDisposable.add(disposable);
        }
    }


    /**
     * The description text is reset every time, even when the spinner is being hidden. Showing it
     * arms progressTimeoutRunnable for 3 seconds.
     */
    private void showProgress(boolean show) {
        binding.txtDescription.setText(R.string.bring_dogital_key_update);
        if (show) {
            binding.progressCircular.setVisibility(View.VISIBLE);
            binding.buttonYes.setVisibility(View.GONE);
            binding.buttonNo.setVisibility(View.GONE);
            binding.progressCircular.postDelayed(progressTimeoutRunnable, 3 * 1000);
        } else {
            binding.progressCircular.setVisibility(View.GONE);
            binding.buttonYes.setVisibility(View.VISIBLE);
            binding.buttonNo.setVisibility(View.VISIBLE);
        }

    }


    @Override
    public void onPause() {
        super.onPause();
        // Disposing every subscription also drops the shared connection, since no subscriber
        // remains; retryRunnable stays posted.
        compositeDisposable.clear();
    }

    /**
     * Fires 10 s after a handshake starts or a write succeeds, unless retryView or onDestroy
     * cancels it. For example, a start at 0 ms and a run at 10050 ms logs 10.
     */
    Runnable retryRunnable = new Runnable() {
        @Override
        public void run() {
            Util.Log("Retry Dialog", "timeout " + TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - startTime));
            retryView();
        }
    };

    /**
     * Acts only while the spinner is visible, so once showProgress(false) has hidden it this does
     * nothing.
     */
    Runnable progressTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (binding.progressCircular != null && binding.progressCircular.getVisibility() == View.VISIBLE) {
                Util.Log("Retry Dialog", "timeout");
                showProgress(false);
                retryView();
            }

        }
    };

    @Override
    public void onDestroyView() {

        // The spinner timer is removed here while the views still exist; retryRunnable is removed
        // later, in onDestroy.
        if (binding.progressCircular != null && progressTimeoutRunnable != null)
            binding.progressCircular.removeCallbacks(progressTimeoutRunnable);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancels a pending retryRunnable so retryView does not run after the fragment is
        // destroyed.
        if (retryRunnable != null) handler.removeCallbacks(retryRunnable);
    }
}
