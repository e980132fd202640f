/*
 * Hosts the connection screen. It finds or adds the ConnectFragment and hands it a new
 * ConnectPresenterImpl. The back key either stops a running scan animation or exits after two
 * presses.
 */
package com.dorvonor.easyriding.car.connection;

import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import util.FragmentHelper;

import com.neoline.easyriding.R;

public class ConnectActivity extends AppCompatActivity {
    private ConnectPresenterImpl presenter;
    private ConnectFragment fragment;
    /**
     * 上一个后退键按下的时间
     */
    private long lastBackPressTime = 0;

    /**
     * While the fragment animates, back stops the scan instead of leaving. Otherwise a second
     * press within 2000 ms finishes: presses at 0 and 1500 ms exit, but presses at 0 and 2500 ms
     * only show the toast again.
     */
    @Override
    public void onBackPressed() {
        if (fragment.isAnimating()) {
            presenter.stopScan();
        } else {
            if (System.currentTimeMillis() - lastBackPressTime < 2000) {
                finish();
            } else {
                Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_LONG).show();
                lastBackPressTime = System.currentTimeMillis();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect);
        // A fragment restored after recreation is reused rather than added twice, but it still
        // receives the newly created presenter.
        fragment = (ConnectFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_connection);
        if (fragment == null) {
            fragment = ConnectFragment.newInstance();
            FragmentHelper.addFragment(getSupportFragmentManager(),fragment, R.id.fragment_connection);
        }
        presenter = new ConnectPresenterImpl();
        fragment.setPresenter(presenter);

    }
}
