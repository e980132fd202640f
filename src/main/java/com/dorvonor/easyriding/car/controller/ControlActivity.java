/*
 * Hosts the controller fragment, reusing the one the fragment manager already holds after
 * recreation or adding a new one, and hands it a new ControlPresenter on every onCreate. Back
 * presses open the fragment's exit dialog instead of finishing, so leaving goes through the
 * disconnect flow.
 */
package com.dorvonor.easyriding.car.controller;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.neoline.easyriding.R;

import contract.CarController;
import util.FragmentHelper;

public class ControlActivity extends AppCompatActivity {
    private Control2Fragment controlFragment;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_controller);
        controlFragment = (Control2Fragment) this.getSupportFragmentManager().findFragmentById(R.id.fragment_controller);
        if (controlFragment == null) {
            controlFragment = Control2Fragment.newInstance();
            FragmentHelper.addFragment(getSupportFragmentManager(), controlFragment, R.id.fragment_controller);
        }
        CarController controller = new ControlPresenter();
        controlFragment.setController(controller);
    }

    @Override
    public void onBackPressed() {
        controlFragment.showExitDialog();
    }
}
