/*
 * Displays a posted location as text: the address line and the raw latitude and longitude read
 * from the launching intent; the back arrow in the top bar closes the screen.
 */
package com.elvania.crm.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.elvania.saas.crm.R;

/**
 * Shows where a dynamic was posted: the address and the coordinates given as the extras
 * "address", "latitude" and "longitude".
 */
public class AMapActivity extends CommonActivity {

    @Override
    protected int getLayoutResID() {
        return R.layout.activity_amap;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTvLeft(0, R.mipmap.common_back);
        getTopbarTitle().setText(R.string.amap_location_title);
        // A missing coordinate reads as 0, so an intent with none shows "0.0, 0.0"; a missing
        // address shows as an empty line rather than "null".
        double latitude = getIntent().getDoubleExtra("latitude", 0);
        double longitude = getIntent().getDoubleExtra("longitude", 0);
        String address = getIntent().getStringExtra("address");
        ((TextView) findViewById(R.id.amap_address)).setText(address != null ? address : "");
        ((TextView) findViewById(R.id.amap_coordinates)).setText(latitude + ", " + longitude);
    }

    @Override
    protected void onTvLeftClick() {
        super.onTvLeftClick();
        finish();
    }
}
