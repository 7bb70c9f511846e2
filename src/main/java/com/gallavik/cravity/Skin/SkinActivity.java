package com.gallavik.cravity.Skin;

import com.gallavik.cravity.Base.BaseActivity;

public class SkinActivity extends BaseActivity {
}
