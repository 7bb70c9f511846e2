package com.gallavik.cravity.QnA;

import com.gallavik.cravity.Base.BaseActivity;

public class QnAActivity extends BaseActivity {
}
