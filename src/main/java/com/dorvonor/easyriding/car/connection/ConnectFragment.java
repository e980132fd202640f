/*
 * Renders the device scan screen for the ConnectView callbacks. There is a searching panel with a
 * GIF and a result list, and an error panel with tips text and a settings button. Two animator
 * sets, built once in onCreateView, move the panels and scale the GIF when a scan starts or
 * finishes. The animating flag they maintain gates clicks here and the back key in the host
 * activity. The presenter must be set before onResume, which attaches this view and triggers the
 * Bluetooth state check; each found device becomes a list cell whose click asks the presenter to
 * connect.
 */
package com.dorvonor.easyriding.car.connection;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.jaychang.srv.SimpleRecyclerView;
import com.jaychang.srv.SimpleCell;
import com.neoline.easyriding.R;
import com.dorvonor.easyriding.car.controller.ControlActivity;

import bluetooth.BluetoothChecker;

import display.DimenUtils;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

import model.ScanDevice;

import cell.ScanDeviceItem;

import contract.ConnectPresenter;
import contract.ConnectView;

public class ConnectFragment extends Fragment implements ConnectView {
    private ConstraintLayout searchingView;
    private ConstraintLayout errorView;
    private TextView searchingTips;
    private TextView errorTips;
    private Button settingButton;
    private GifDrawable gifDrawable;
    private AnimatorSet showAnimator;
    private AnimatorSet hideAnimator;
    private SimpleRecyclerView scanList;
    private ConnectPresenter presenter;
    /**
     * True from start to end of either scan animator set. While it is set, retry and GIF taps are
     * ignored and ConnectActivity's back key stops the scan instead of exiting.
     */
    private boolean animating = false;
    /**
     * Retry starts a new scan and tapping the GIF stops the current one; any other view using this
     * listener does nothing.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (!animating) {
                switch (view.getId()) {
                    case R.id.button_retry:
                        presenter.startScan();
                        break;
                    case R.id.gif:
                        presenter.stopScan();
                        break;
                    default:
                }
            }
        }
    };
    /**
     * The attach and state check in onResume run only once per fragment instance. Returning from
     * the settings pages therefore neither starts another check nor clears the list.
     */
    private boolean firstResume = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_connect, container, false);
        searchingView = view.findViewById(R.id.view_searching);
        errorView = view.findViewById(R.id.view_error);
        searchingTips = view.findViewById(R.id.view_searching_tips);
        errorTips = view.findViewById(R.id.error_tips);
        settingButton = view.findViewById(R.id.button_to_setting);
        ConstraintLayout view_searching_result = view.findViewById(R.id.view_searching_result);
        ConstraintLayout view_searching_actions = view.findViewById(R.id.view_searching_actions);
        scanList = view.findViewById(R.id.scan_list);
        GifImageView gif = view.findViewById(R.id.gif);
        gif.setOnClickListener(clickListener);
        gifDrawable = (GifDrawable) gif.getDrawable();
        // The GIF stays frozen until the show animator starts it, so it never plays before a scan
        // begins.
        gifDrawable.stop();


        Button retry = view.findViewById(R.id.button_retry);
        retry.setOnClickListener(clickListener);

        // 扫描开始
        showAnimator = new AnimatorSet();
        // Start offsets are read once here. The show set moves the result panel from its current
        // translation down to 250 dp and the actions panel to 100 dp, while the GIF grows from
        // zero to full size.
        ObjectAnimator gifScaleXA = ObjectAnimator.ofFloat(gif, "scaleX", 0, 1);
        ObjectAnimator gifScaleYA = ObjectAnimator.ofFloat(gif, "scaleY", 0, 1);
        ObjectAnimator viewResultYA = ObjectAnimator.ofFloat(view_searching_result, "translationY",
                view_searching_result.getTranslationY(), DimenUtils.dp2px(250));
        ObjectAnimator viewActionYA = ObjectAnimator.ofFloat(view_searching_actions, "translationY",
                view_searching_actions.getTranslationY(), DimenUtils.dp2px(100));
        // The GIF is made visible and restarted from its first frame exactly when its scale-up
        // begins, which is after the panels have moved.
        gifScaleXA.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                gif.setVisibility(View.VISIBLE);
                gifDrawable.reset();
                gifDrawable.start();
            }
        });
        showAnimator.setDuration(600);
        // The set's 600 ms duration applies to each child. The panels slide together for 600 ms,
        // then the GIF scales on both axes for another 600 ms, about 1200 ms in all.
        showAnimator.play(viewResultYA).with(viewActionYA).before(gifScaleXA);
        showAnimator.play(gifScaleXA).with(gifScaleYA);
        // The flag spans the whole set, including the handover between the two phases.
        showAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animator) {
                super.onAnimationStart(animator);
                animating = true;
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                super.onAnimationEnd(animator);
                animating = false;
            }
        });


        // 扫描结束
        hideAnimator = new AnimatorSet();
        ObjectAnimator gifScaleXB = ObjectAnimator.ofFloat(gif, "scaleX", 1, 0);
        ObjectAnimator gifScaleYB = ObjectAnimator.ofFloat(gif, "scaleY", 1, 0);
        // The hide animations start from the translation read at view creation plus the same
        // offsets, which is where the show set left the panels, and bring them back to 0.
        ObjectAnimator viewResultYB = ObjectAnimator.ofFloat(view_searching_result, "translationY",
                view_searching_result.getTranslationY() + DimenUtils.dp2px(250), 0);
        ObjectAnimator viewActionYB = ObjectAnimator.ofFloat(view_searching_actions, "translationY",
                view_searching_actions.getTranslationY() + DimenUtils.dp2px(100), 0);
        // Reverse order of the show set: the GIF shrinks for 600 ms first, then both panels slide
        // back for 600 ms.
        hideAnimator.play(gifScaleXB).with(gifScaleYB).before(viewResultYB);
        hideAnimator.play(viewResultYB).with(viewActionYB);
        hideAnimator.setDuration(600);
        hideAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                // The actions panel is forced visible as the panels return. The GIF is stopped
                // only at the end, so it keeps playing while it shrinks.
                view_searching_actions.setVisibility(View.VISIBLE);
                animating = true;
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                super.onAnimationEnd(animator);
                gifDrawable.stop();
                animating = false;
            }
        });
        return view;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        presenter.detachView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clearing the list before the state check means a READY state, which starts scanning,
        // begins with an empty list; onDestroy detaches the view again.
        if (firstResume) {
            scanList.removeAllCells();
            presenter.attachView(this);
            presenter.checkBluetoothState();
            firstResume = false;
        }
    }

    private void connectDevice(ScanDevice device) {
        presenter.connect(device);
    }

    public boolean isAnimating() {
        return animating;
    }

    @Override
    public void openControlPage() {
        startActivity(new Intent(getContext(), ControlActivity.class));
    }

    public void setPresenter(ConnectPresenter presenter) {
        this.presenter = presenter;
    }


    @Override
    public void onDeviceFound(ScanDevice device) {
        SimpleCell item = new ScanDeviceItem(device);
        // The cell's click hands its ScanDevice to connectDevice, which forwards it to the
        // presenter.
        item.setOnCellClickListener((SimpleCell.OnCellClickListener<ScanDevice>) this::connectDevice);
        scanList.addCell(item);
    }

    @Override
    public void onScanStart() {
        searchingTips.setText(R.string.scanning);
        // Emptied at each scan start, matching the presenter clearing its own record of seen
        // devices just before calling this.
        scanList.removeAllCells();
        showAnimator.start();
    }

    @Override
    public void onScanFinish() {
        searchingTips.setText(R.string.scanned);
        hideAnimator.start();
    }

    @Override
    public void showState(BluetoothChecker.ConnectState state, View.OnClickListener listener) {
        // The two disabled states fade the searching panel out over 200 ms, then hide it, show the
        // error panel and fade that in over 200 ms. The settings button receives the presenter's
        // listener for the matching system page.
        switch (state) {
            case BLUETOOTH_NOT_ENABLED:
                searchingView.animate().alpha(0).setDuration(200).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animator) {
                        super.onAnimationEnd(animator);
                        searchingView.setVisibility(View.INVISIBLE);
                        errorView.setVisibility(View.VISIBLE);
                        errorView.animate().alpha(1).setDuration(200);
                        // The listener is removed because the view's property animator keeps it
                        // for later animations. Otherwise any later animation of the searching
                        // view would swap the panels again.
                        searchingView.animate().setListener(null);
                    }
                });
                errorTips.setText(R.string.tips_turn_on_bluetooth);
                settingButton.setOnClickListener(listener);
                Toast.makeText(getContext(), getString(R.string.toast_turn_on_bluetooth), Toast.LENGTH_SHORT).show();
                break;
            // Only the tips text and a toast change here. The panels are not swapped, and the
            // settings button keeps whatever listener it had.
            case LOCATION_PERMISSION_NOT_GRANTED:
                errorTips.setText(R.string.tips_access_location_service_permission);
                Toast.makeText(getContext(), getString(R.string.toast_access_location_service_permission), Toast.LENGTH_SHORT).show();
                break;
            case LOCATION_SERVICES_NOT_ENABLED:
                searchingView.animate().alpha(0).setDuration(200).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animator) {
                        super.onAnimationEnd(animator);
                        searchingView.setVisibility(View.INVISIBLE);
                        errorView.setVisibility(View.VISIBLE);
                        errorView.animate().alpha(1).setDuration(200);
                        searchingView.animate().setListener(null);
                    }
                });
                errorTips.setText(R.string.tips_turn_on_location_service);
                settingButton.setOnClickListener(listener);
                Toast.makeText(getContext(), getString(R.string.toast_turn_on_location_service), Toast.LENGTH_SHORT).show();
                break;
            case READY:
                // READY reverses the swap: the error panel fades out, then the searching panel is
                // shown and faded back in.
                errorView.animate().alpha(0).setDuration(200).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animator) {
                        super.onAnimationEnd(animator);
                        errorView.setVisibility(View.INVISIBLE);
                        searchingView.setVisibility(View.VISIBLE);
                        searchingView.animate().alpha(1).setDuration(200);
                        errorView.animate().setListener(null);
                    }
                });
                break;
            default:
        }
    }

    public static ConnectFragment newInstance() {
        return new ConnectFragment();
    }


}
