/*
 * Shows the result of a successful registration and leads the user to the login screen. The user
 * id from the caller's intent is put into the success message. When the login button is tapped,
 * the same id is passed on to UserLoginActivity and this screen closes.
 */
package com.belnotro.android.ui.user;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.belnotro.android.R;
import com.belnotro.android.ui.MMBaseActivity;

public class UserRegisterCompleteActivity extends MMBaseActivity{
    static final String TAG = UserRegisterCompleteActivity.class.getSimpleName();
    public static final String INTENT_PARMS_USERID = "INTENT_PARMS_USERID";
    
    TextView txtView;
    Button btnRedirect;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBtnLeft(R.drawable.action_bar_back);
        setBtnLeft(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        initViews();
        showMessage();
    }
    
    @Override
    protected int getLayoutId(){
        return R.layout.user_register_complete;
    }

    protected void initViews(){
        txtView = (TextView)findViewById(R.id.user_complete_txtMsg);
        btnRedirect = (Button)findViewById(R.id.user_complete_btnLogin);
        btnRedirect.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // The id is read when the button is tapped. It is added to the login intent only
                // when it is not empty.
                String userId = getIntent().getStringExtra(INTENT_PARMS_USERID);

                Intent intent = new Intent(getApplicationContext(),UserLoginActivity.class);
                if(!TextUtils.isEmpty(userId))
                    intent.putExtra(INTENT_PARMS_USERID,userId);
                startActivity(intent);
                finish();
            }
        });
    }
    
    protected void showMessage(){
        // Without a user id, the message view keeps whatever text the layout gives it. Otherwise
        // the id replaces the "{userid}" placeholder in the success string.
        if(!TextUtils.isEmpty(getIntent().getStringExtra(INTENT_PARMS_USERID))){
            String userId = getIntent().getStringExtra(INTENT_PARMS_USERID);
            String msg = getString(R.string.txt_user_register_success).replace("{userid}", userId);
            txtView.setText(msg);
        }
    }
}
