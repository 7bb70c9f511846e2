package com.gallavik.cravity.Update;

import com.gallavik.cravity.Base.BaseActivity;

public class UpdateActivity extends BaseActivity {
}
