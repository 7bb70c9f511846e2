package com.gallavik.cravity.Place;

import com.gallavik.cravity.Base.BaseActivity;

public class PlaceResultActivity extends BaseActivity {
}
