package com.calmefen.vpnfree.activities;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;

import com.calmefen.vpnfree.R;

/** Shows that the VPN is connected, with the big flag (extra "flag") of the country it is connected to. */
public class ConnectedActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connected);
        String flag = getIntent().getStringExtra("flag");
        // A missing extra, or a name with no drawable, gives id 0, and the UN flag is shown
        // instead.
        int flagId = getResources().getIdentifier(flag == null ? "" : flag, "drawable", getPackageName());
        ((ImageView) findViewById(R.id.imageFlag)).setImageResource(flagId != 0 ? flagId : R.drawable.flag_big_un);
    }
}
