package com.gallavik.cravity.QnA;

import android.os.Bundle;

import com.gallavik.cravity.Base.BaseActivity;
import com.gallavik.cravity.R;

// Questions and answers, and the factory firmware initialisation when the server allows it.
public class QnAActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qna);

        showFirmwareInitButton(R.id.qna_init_button);
    }
}
