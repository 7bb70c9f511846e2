package com.gallavik.cravity.Settings;

import com.gallavik.cravity.Base.BaseActivity;

public class SettingsActivity extends BaseActivity {
}
