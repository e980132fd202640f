/*
 * Shows a scooter dashboard driven by a CarController. On the first onResume it registers itself
 * as the controller's view and starts the connection; the controller then calls back with
 * connection events and parsed packets. onPacket pushes each packet into the meter, the text
 * fields and the toggle and mode buttons, touching a button only when its tracked flag differs
 * from the packet. Button clicks only send commands, so the buttons change when a later packet
 * reports the new state. One progress dialog, currentDialog, is reused for every status message,
 * and the exit and settings dialogs open only while it is not showing.
 */
package com.dorvonor.easyriding.car.controller;

import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.neoline.easyriding.R;
import com.dorvonor.easyriding.view.Meter;
import com.dorvonor.easyriding.view.Rbutton;

import java.text.DecimalFormat;
import java.util.Objects;

import androidx.core.content.res.ResourcesCompat;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import contract.CarController;
import contract.ControllerView;
import app.scooter.PacketParser;

public class Control2Fragment extends Fragment implements ControllerView, View.OnClickListener {

    private Meter meter;
    private Rbutton lockButton;
    private Rbutton zeroStartButton;
    private Rbutton cruiseButton;
    private Rbutton ecoButton;
    private Rbutton normalButton;
    private Rbutton sportButton;

    private TextView maxSpeedText;
    private TextView mileageText;
    private TextView ridingTimeText;
    private TextView batteryText;

    private ImageView exitIcon;
    private ImageView settingIcon;

    private MaterialDialog currentDialog;
    private MaterialDialog exitDialog;
    private MaterialDialog settingDialog;

    /**
     * Holds the maximum speed from the last packet, not the current speed.
     */
    private int speed;
    /**
     * Last mode or gear shown; it starts at 0, which selects no mode button until a packet brings
     * a value from 1 to 3.
     */
    int gearMode;
    /**
     * Start value for the next battery animation, so each animation continues from the previous
     * target.
     */
    private float batteryLevel = 0f;
    private float animatedSpeed = 0f;

    /**
     * firstConnect makes only the first onResume connect; visible is true between onResume and
     * onPause, and animations are skipped while it is false.
     */
    private boolean firstConnect = true, visible;
    /**
     * Last values taken from packets; they start false, so a first packet that also reports false
     * leaves the buttons untouched.
     */
    boolean locked, imperialUnits = false, cruiseOn, zeroStartOn;

    private CarController controller;

    /**
     * Formats a seconds count as hh:mm:ss with each part padded to two digits; hours have no upper
     * limit. Example: 3725 gives 3725/3600 = 1.03 → "01", (3725 % 3600)/60 = 125/60 = 2.08 → "02",
     * 3725 % 60 = 5 → "05", so "01:02:05".
     */
    private String getTimeFormat(int ticks) {
        String second; // ss
        String minute; // mm
        String hour; // hh
        if (ticks < 60) {
            if (ticks >= 10) {
                second = String.valueOf(ticks);
            } else {
                second = "0" + ticks;
            }
            hour = "00";
            minute = "00";
        } else if(ticks < 3600) {
            double minuteTmp = (ticks) / 60f;
            if (Math.floor(minuteTmp) >= 10) {
                minute = String.valueOf((int) Math.floor(minuteTmp));
            } else {
                minute = "0" + (int)Math.floor(minuteTmp);
            }
            int secondTmp = ticks % 60;
            if (secondTmp >= 10) {
                second = String.valueOf(secondTmp);
            } else {
                second = "0" + secondTmp;
            }
            hour = "00";
        } else {
            double hourTmp = (ticks) / 3600f;
            if (Math.floor(hourTmp) >= 10) {
                hour = String.valueOf((int) Math.floor(hourTmp));
            } else {
                hour = "0" + (int) Math.floor(hourTmp);
            }
            double minuteTmp = (ticks % 3600)/60f;
            if (Math.floor(minuteTmp) >= 10) {
                minute = String.valueOf((int) Math.floor(minuteTmp));
            } else {
                minute = "0" + (int)Math.floor(minuteTmp);
            }
            // ticks % 60 equals (ticks % 3600) % 60, so the seconds need no hour removal first.
            int secondTmp = ticks % 60;
            if (secondTmp >= 10) {
                second = String.valueOf(secondTmp);
            } else {
                second = "0" + secondTmp;
            }
        }
        return hour + ":" + minute + ":" + second;
    }

    /**
     * Settings handlers send one command each and show "OK" at once, without waiting for any reply
     * from the device.
     */
    private void onAdjustAccelerator(View view) {
        controller.sendConfigCommand();
        Toast.makeText(getContext(), "OK", Toast.LENGTH_SHORT).show();
    }

    private void onResetOdm(View view) {
        controller.sendActivateCommand();
        Toast.makeText(getContext(), "OK", Toast.LENGTH_SHORT).show();
    }

    private void onEnableChildrenMode(View view) {
        controller.setChildrenMode(true);
        Toast.makeText(getContext(), "OK", Toast.LENGTH_SHORT).show();
    }

    private void onDisableChildrenMode(View view) {
        controller.setChildrenMode(false);
        Toast.makeText(getContext(), "OK", Toast.LENGTH_SHORT).show();
    }


    /**
     * ObjectAnimator drives the meter's "battery" property by name from the last target to the new
     * percentage over 450 ms. While hidden, nothing is animated and batteryLevel keeps its old
     * value, so the next visible animation starts from there.
     */
    private void animateBattery(int percentage) {
        if (visible) {
            ObjectAnimator valueAnimator = ObjectAnimator.ofFloat(meter, "battery", batteryLevel, percentage);
            valueAnimator.setInterpolator(new LinearInterpolator());
            valueAnimator.setDuration(450L);
            valueAnimator.start();
            batteryLevel = percentage;
        }
    }

    /**
     * Clears all three first, so values 1, 2 and 3 select exactly one button and any other value
     * selects none.
     */
    private void updateModeButtons(int mode) {
        ecoButton.setSelected(false);
        normalButton.setSelected(false);
        sportButton.setSelected(false);
        switch (mode) {
            case 3:
                sportButton.setSelected(true);
                break;
            case 2:
                normalButton.setSelected(true);
                break;
            case 1:
                ecoButton.setSelected(true);
                break;
        }
    }

    /**
     * Same scheme as animateBattery for the meter's "speed" property; skipped updates leave
     * animatedSpeed unchanged.
     */
    private void animateSpeed(float speed) {
        if (visible) {
            ObjectAnimator valueAnimator = ObjectAnimator.ofFloat(meter, "speed", this.animatedSpeed, speed);
            valueAnimator.setInterpolator(new LinearInterpolator());
            valueAnimator.setDuration(450L);
            valueAnimator.start();
            animatedSpeed = speed;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_controller2, container, false);
        meter = view.findViewById(R.id.meter);
        maxSpeedText = view.findViewById(R.id.maxSpeed);
        mileageText = view.findViewById(R.id.mileageTotal);
        ridingTimeText = view.findViewById(R.id.ridingTime);
        batteryText = view.findViewById(R.id.battery);
        exitIcon = view.findViewById(R.id.r5);
        settingIcon = view.findViewById(R.id.r11);

        // The meter scale starts at 50 and is replaced by the maximum speed in each packet.
        meter.setMaxSpeed(50.0f);

        // These view ids are the ones onClick dispatches on, so a changed id must be changed in
        // both places.
        lockButton = view.findViewById(R.id.t1);
        lockButton.setString("Lock");
        lockButton.setDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.r1, null));
        lockButton.setOnClickListener(this);

        zeroStartButton = view.findViewById(R.id.t2);
        zeroStartButton.setString("Zero Start");
        zeroStartButton.setDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.r2, null));
        zeroStartButton.setOnClickListener(this);

        cruiseButton = view.findViewById(R.id.t3);
        cruiseButton.setString("Cruise");
        cruiseButton.setDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.r3, null));
        cruiseButton.setOnClickListener(this);

        ecoButton = view.findViewById(R.id.b1);
        ecoButton.setString("ECO");
        ecoButton.setOnClickListener(this);

        normalButton = view.findViewById(R.id.b2);
        normalButton.setString("NORMAL");
        normalButton.setOnClickListener(this);

        sportButton = view.findViewById(R.id.b3);
        sportButton.setString("SPORT");
        sportButton.setOnClickListener(this);

        exitIcon.setOnClickListener(this);
        settingIcon.setOnClickListener(this);

        return view;
    }

    /**
     * Requires setController to have run; the controller is disconnected before the view is
     * detached.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        controller.disconnect();
        controller.detachView();
    }

    @Override
    public void onPause() {
        super.onPause();
        visible = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        visible = true;
        // firstConnect limits setView and connect to one call per fragment instance, so resuming
        // after a pause does not reconnect. The connecting message stays up until onConnected
        // dismisses it.
        if (firstConnect) {
            controller.setView(this);
            controller.connect();
            showMessage(getString(R.string.connecting));
            firstConnect = false;
        }
    }

    /**
     * Used for both a finished disconnect and a failed connection; the host activity is finished
     * only if it is not already destroyed.
     */
    @Override
    public void close() {
        dismissDialog();
        if (!requireActivity().isDestroyed()) {
            requireActivity().finish();
        }
    }

    /**
     * Besides the selection, the label text shows the state as "Locked" or "Unlocked".
     */
    @Override
    public void setLocked(boolean locked) {
        lockButton.setSelected(locked);
        if (locked) {
            lockButton.setString("Locked");
        } else {
            lockButton.setString("Unlocked");
        }
    }

    @Override
    public void setZeroStart(boolean zeroStart) {
        zeroStartButton.setSelected(zeroStart);
    }

    @Override
    public void setCruise(boolean cruise) {
        cruiseButton.setSelected(cruise);
    }

    @Override
    public void setMode(int mode) {
        updateModeButtons(mode);
    }

    /**
     * The first call builds a non-cancelable indeterminate progress dialog; later calls reuse it,
     * replacing its text and showing it again.
     */
    public void showMessage(String message) {
        if (currentDialog == null) {
            currentDialog = new MaterialDialog.Builder(requireActivity())
                    .content(message)
                    .progress(true, 0)
                    .progressIndeterminateStyle(true)
                    .cancelable(false)
                    .show();
        } else {
            currentDialog.setContent(message);
            currentDialog.show();
        }
    }

    /**
     * The positive button only asks the controller to disconnect; the screen closes later, when
     * onDisconnected calls close.
     */
    public void showExitDialog() {
        if (exitDialog == null || !exitDialog.isShowing()) {
            if (currentDialog == null || !currentDialog.isShowing()) {
                exitDialog = new MaterialDialog.Builder(requireActivity())
                        .title(getString(R.string.exit_dialog_title))
                        .content(getString(R.string.exit_dialog_content))
                        .positiveText(getString(R.string.exit_dialog_positive))
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                controller.disconnect();
                            }
                        })
                        .negativeText(getString(R.string.exit_dialog_negative))
                        .show();
            }
        }

    }

    /**
     * The custom view's buttons are wired each time a new dialog is built; requireNonNull stops
     * here if the dialog has no custom view.
     */
    public void showSettingDialog() {
        if (settingDialog == null || !settingDialog.isShowing()) {
            if (currentDialog == null || !currentDialog.isShowing()) {
                settingDialog = new MaterialDialog.Builder(requireActivity())
                        .title("Setting")
                        .customView(R.layout.setting, false)
                        .negativeText("close")
                        .show();
                View viewSetting = settingDialog.getCustomView();
                Objects.requireNonNull(viewSetting);
                Button btnAdjA = viewSetting.findViewById(R.id.adjustAccelerator);
                Button btnResetOdm = viewSetting.findViewById(R.id.resetOdm);
                btnAdjA.setOnClickListener(c -> onAdjustAccelerator(c));
                btnResetOdm.setOnClickListener(c -> onResetOdm(c));

                Button btnEnableCMode = viewSetting.findViewById(R.id.children_mode_enable);
                Button btnDisableCMode = viewSetting.findViewById(R.id.children_mode_disable);
                btnEnableCMode.setOnClickListener(c -> onEnableChildrenMode(c));
                btnDisableCMode.setOnClickListener(c -> onDisableChildrenMode(c));
            }
        }
    }

    /**
     * Lock sends setEnabled with the current selection, so a selected (locked) button asks to
     * enable and an unselected one to disable. Zero start and cruise send the negation of their
     * selection. The mode buttons send the fixed values 1 to 3 that updateModeButtons maps back to
     * buttons.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.t1) {
            controller.setEnabled(lockButton.isSelected());
        } else if (id == R.id.t2) {
            // For device type -1 the user is told that the zero start change applies only after
            // the device restarts.
            if (controller.getDevice().getType() == -1) {
                Toast.makeText(getContext(), "It will take effect after restarting device", Toast.LENGTH_LONG).show();
            }
            controller.setTurningOn(!zeroStartButton.isSelected());
        } else if (id == R.id.t3) {
            controller.setAutoOn(!cruiseButton.isSelected());
        } else if (id == R.id.b1) {
            controller.setMode(1);
        } else if (id == R.id.b2) {
            controller.setMode(2);
        } else if (id == R.id.b3) {
            controller.setMode(3);
        } else if (id == R.id.r5) {
            showExitDialog();
        } else if (id == R.id.r11) {
            showSettingDialog();
        }
    }

    /**
     * Must be called before the fragment resumes; ControlActivity calls it in every onCreate,
     * including when it reuses an existing fragment.
     */
    public void setController(CarController controller) {
        this.controller = controller;
    }

    @Override
    public void onConnected() {
        // Dismisses the connecting message that onResume put up.
        dismissDialog();
        Toast.makeText(getContext(), getString(R.string.connected), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onDisconnected() {
        close();
    }

    @Override
    public void onConnectFailed() {
        close();
    }

    @Override
    public void onDisconnecting() {
        showMessage(getString(R.string.disconnecting));
    }

    @Override
    public void onPacket(PacketParser packet) {
        // The meter's unit is updated only when the packet's unit flag changes.
        if (imperialUnits != packet.imperial) {
            imperialUnits = packet.imperial;
            meter.setImperialUnits(imperialUnits);
        }
        // The maximum speed is truncated to an int and also becomes the meter's scale.
        speed = (int) packet.getMaxSpeed();
        meter.setMaxSpeed(speed);
        if (imperialUnits) {
            maxSpeedText.setText(speed + "MI/H");
        } else {
            maxSpeedText.setText(speed + "KM/H");
        }
        animateSpeed(packet.getSpeed());
        animateBattery(packet.getBatteryPercent());
        DecimalFormat decimalFormat;
        // Fewer decimals as distance grows: 5.671 → "5.67", 42.36 → "42.4", 123.7 → "124".
        if (packet.getDistance() < 10.0f) {
            decimalFormat = new DecimalFormat("0.00");
        } else if (packet.getDistance() < 100.0f) {
            decimalFormat = new DecimalFormat("0.0");
        } else {
            decimalFormat = new DecimalFormat("#");
        }
        if (imperialUnits) {
            mileageText.setText(decimalFormat.format(packet.getDistance()) + "MI");
        } else {
            mileageText.setText(decimalFormat.format(packet.getDistance()) + "KM");
        }
        ridingTimeText.setText(getTimeFormat((int) packet.getTicks()));

        // "#.##" drops trailing zeros, so 36.5 V at 80 % reads "36.5V/80%".
        DecimalFormat decimalFormat2 = new DecimalFormat("#.##");
        batteryText.setText(decimalFormat2.format(packet.getVoltage()) + "V/" + packet.getBatteryPercent() + "%");


        if (locked != packet.locked) {
            locked = packet.locked;
            setLocked(locked);
        }

        if (cruiseOn != packet.cruiseOn) {
            cruiseOn = packet.cruiseOn;
            setCruise(cruiseOn);
        }

        if (zeroStartOn != packet.zeroStart) {
            zeroStartOn = packet.zeroStart;
            setZeroStart(zeroStartOn);
        }

        // Devices of type -1 report their setting in packet.mode and others in packet.gear; both
        // go through the same change check and updateModeButtons.
        if (packet.getType() == -1) {
            if (gearMode != packet.mode) {
                gearMode = packet.mode;
                setMode(gearMode);
            }
        } else {
            if (gearMode != packet.gear) {
                gearMode = packet.gear;
                setMode(gearMode);
            }
        }
    }

    /**
     * Raw bytes and status levels are ignored by this screen.
     */
    @Override
    public void onRawData(byte[] data) {

    }

    @Override
    public void onStatus(int level) {

    }

    public static Control2Fragment newInstance() {
        return new Control2Fragment();
    }
    @Override
    public void hideProgress() {
        dismissDialog();
    }

    /**
     * Progress appears as percentage text in the shared progress dialog.
     */
    @Override
    public void updateProgress(int progress) {
        showMessage(progress + "%");
    }

    // The buttons follow the packets, not these confirmations (see onClick).
    @Override
    public void onModeChanged(int mode) {
    }

    @Override
    public void onAutoOnChanged(boolean autoOn) {
    }

    @Override
    public void onTurningOnChanged(boolean turningOn) {
    }

    @Override
    public void onEnabledChanged(boolean enabled) {
    }

    /**
     * Relies on showMessage having already created currentDialog, which the first onResume does.
     */
    public void dismissDialog() {
        currentDialog.dismiss();
    }

    @Override
    public void showToast(String message) {
        Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
    }
}
