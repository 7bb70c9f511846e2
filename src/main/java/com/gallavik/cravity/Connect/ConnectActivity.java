package com.gallavik.cravity.Connect;

import com.gallavik.cravity.Base.BaseActivity;

public class ConnectActivity extends BaseActivity {
}
