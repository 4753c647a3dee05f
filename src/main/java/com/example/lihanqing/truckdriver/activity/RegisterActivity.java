/*
 * Registration screen that collects a phone number, a password entered twice and a user type. It
 * checks the input locally, posts the registration and, on success, logs in with the same
 * credentials. The login reply is stored as UserInfo JSON under login_info in the default
 * SharedPreferences after UserInfoManager is cleared. A per-user table is then created,
 * LoginSuccessEvent is posted and the screen finishes with RESULT_OK. The tail of the agreement
 * text is a clickable span that fetches the agreement URL from the init endpoint and opens it in
 * AboutUsActivity.
 */
package com.example.lihanqing.truckdriver.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.example.lihanqing.truckdriver.BaseApplication;
import com.example.lihanqing.truckdriver.R;
import com.example.lihanqing.truckdriver.db.DatabaseHelper;
import com.example.lihanqing.truckdriver.constants.UrlConstants;
import com.example.lihanqing.truckdriver.event.LoginSuccessEvent;
import com.example.lihanqing.truckdriver.data.UserInfo;
import com.example.lihanqing.truckdriver.manager.UserInfoManager;
import com.example.lihanqing.truckdriver.util.GsonUtils;
import com.example.lihanqing.truckdriver.util.ToastUtil;
import com.example.lihanqing.truckdriver.util.Util;
import com.example.lihanqing.truckdriver.view.FastClickListener;

import de.greenrobot.event.EventBus;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class RegisterActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener {
    /**
     * The agreement text view is bound here and given its span in setupAgreementText.
     */
    private TextView phoneView, passwordView, confirmPasswordView, userNameView,agreementView;
    /**
     * Kept as fields because autoLogin reuses them after the registration callback returns.
     */
    private String phone, password;
    /**
     * These two layouts act as a second way to choose the user type, alongside the radio group.
     */
    private LinearLayout cargoLayout, carOwnerLayout;
    /**
     * 1车主，2货主
     */
    private int userType = 1;
    /**
     * Kept in a field so dismissLoadingDialog can cancel the dialog that showLoadingDialog last
     * created.
     */
    private ProgressDialog progressDialog;

    /**
     * 打开协议页面
     */
    private void openAgreementPage(String url) {
        // A null or empty URL opens nothing.
        if (!TextUtils.isEmpty(url)) {
            Intent agreementIntent = new Intent(this, AboutUsActivity.class);
            agreementIntent.putExtra("extra_agreement_url", url);
            startActivity(agreementIntent);
        }
    }

    /**
     * ClickableSpan that forwards taps to the given listener. Because ClickableSpan.onClick has
     * the same signature as View.OnClickListener.onClick, one method serves both roles.
     */
    private class AgreementSpan extends ClickableSpan implements View.OnClickListener {
        private final View.OnClickListener listener;

        public AgreementSpan(View.OnClickListener listener) {
            this.listener = listener;
        }

        @Override
        public void onClick(View widget) {
            listener.onClick(widget);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // Draws the span in text_blue with no underline, replacing the default link look.
            super.updateDrawState(ds);
            ds.setColor(RegisterActivity.this.getColor(R.color.text_blue));
            ds.setUnderlineText(false);
        }
    }

    private void initViews() {
        // All bindings sit in one try, so an exception part-way leaves the later views unbound and
        // is only logged.
        try {
            phoneView = findViewById(R.id.phone);
            passwordView = findViewById(R.id.password);
            confirmPasswordView = findViewById(R.id.confirm_password);
            userNameView = findViewById(R.id.user_name);
            agreementView = findViewById(R.id.agreement);
            carOwnerLayout = findViewById(R.id.ll_car_owner);
            cargoLayout = findViewById(R.id.ll_car_cargo);
            carOwnerLayout.setOnClickListener(clickListener);
            cargoLayout.setOnClickListener(clickListener);

            findViewById(R.id.nav_left_bt).setOnClickListener(clickListener);
            findViewById(R.id.register).setOnClickListener(clickListener);
            ((RadioGroup) findViewById(R.id.radio_group)).setOnCheckedChangeListener(this);
            // clickListener has no case for R.id.agreement, so taps on the view outside the span
            // fall through the switch.
            agreementView.setOnClickListener(clickListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 配置底部用户协议文本的点击
     */
    private void setupAgreementText() {
        // Colours the characters from offset 11 to the end and makes them clickable. If the string
        // is shorter than 11 characters, setSpan throws and the catch makes the whole text
        // clickable instead, without the blue ForegroundColorSpan.
        String agreementText = getString(R.string.agree_agreement);
        SpannableStringBuilder spannableString = new SpannableStringBuilder(agreementText);
        View.OnClickListener clickAgreement = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    fetchAgreementUrl();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        try {
            spannableString.setSpan(new ForegroundColorSpan(
                            getResources().getColor(R.color.text_blue)), 11, agreementText.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            spannableString.setSpan(new AgreementSpan(clickAgreement), 11, agreementText.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            agreementView.setText(spannableString);
            // 设置点击后的颜色为透明，否则会一直出现高亮
            agreementView.setMovementMethod(LinkMovementMethod.getInstance());
            agreementView.setHighlightColor(
                    getResources().getColor(android.R.color.transparent));
        } catch (Exception e) {
            try {
                // An empty string gets no span at all.
                if (agreementText.length() > 0) {
                    spannableString.setSpan(new AgreementSpan(clickAgreement), 0, agreementText.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            agreementView.setText(spannableString);
            e.printStackTrace();
        }
    }

    /**
     * 获取用户协议
     */
    private void fetchAgreementUrl() {
        // Each tap sends a fresh request. Only returnCode 0 with a data object leads to
        // openAgreementPage, and failures are silent.
        RequestParams params = new RequestParams(UrlConstants.URL_INIT);
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject jo = new JSONObject(result);
                    int resCode = jo.optInt("returnCode");

                    if (resCode == 0) {
                        JSONObject jsonObject = jo.optJSONObject("data");
                        if (jsonObject != null) {
                            openAgreementPage(jsonObject.optString("reg_agreement_url"));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {
            }
        });
    }

    /**
     * 注册
     */
    private void doRegister() {
        // Inputs are trimmed, then checked in order: phone present, phone valid, password present,
        // confirmation present, and the two matching. The first failure shows a toast and stops.
        // Only phone, pwd and auth (the userType) are sent.
        phone = phoneView.getText().toString().trim();
        password = passwordView.getText().toString().trim();
        String confirmPassword = confirmPasswordView.getText().toString().trim();
        String userName = userNameView.getText().toString().trim();

        if (TextUtils.isEmpty(phone)) {
            Toast.makeText(this, "请输入手机号", Toast.LENGTH_SHORT).show();
        } else if (!Util.isMobileValid(phone)) {
            Toast.makeText(this, "手机号码错误", Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(password)) {
            Toast.makeText(this, "请输入密码", Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(confirmPassword)) {
            Toast.makeText(this, "请确认密码", Toast.LENGTH_SHORT).show();
        } else if (!TextUtils.equals(password, confirmPassword)) {
            Toast.makeText(this, "两次密码不一致", Toast.LENGTH_SHORT).show();
        } else {
            RequestParams params = new RequestParams(UrlConstants.URL_REGISTER);
            params.addBodyParameter("phone", phone);
            params.addBodyParameter("pwd", password);
            params.addBodyParameter("auth", String.valueOf(userType));
            x.http().post(params, new Callback.CommonCallback<String>() {
                @Override
                public void onSuccess(String result) {
                    try {
                        JSONObject jo = new JSONObject(result);
                        int resCode = jo.optInt("returnCode");
                        if (resCode == 0) {
                            // The dialog stays up while autoLogin runs, and autoLogin's callbacks
                            // dismiss it.
                            showLoadingDialog("恭喜您注册成功！正在登录");
                            autoLogin();
                        } else {
                            ToastUtil.showToast(RegisterActivity.this, jo.optString("returnMsg"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    ToastUtil.showShortToast(RegisterActivity.this, getString(R.string.net_error));
                }

                @Override
                public void onCancelled(CancelledException cex) {

                }

                @Override
                public void onFinished() {
                }
            });
        }
    }

    /**
     * 注册后自动登录
     */
    private void autoLogin() {
        // Uses the phone and password fields that doRegister set. onFinished dismisses the dialog
        // whatever the outcome, including an empty result or a non-zero returnCode.
        RequestParams params = new RequestParams(UrlConstants.URL_LOGIN);
        params.addBodyParameter("phone", phone);
        params.addBodyParameter("pwd", password);
        params.addBodyParameter("platform", "1");
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    if (!TextUtils.isEmpty(result)) {
                        JSONObject jo = new JSONObject(result);
                        int resCode = jo.optInt("returnCode");
                        if (resCode == 0) {
                            JSONObject joData = jo.optJSONObject("data");
                            if (joData != null) {
                                // The parsed user gets the entered phone and password, plus
                                // isLogined true and showVip 1, before it is saved.
                                UserInfo userInfo = GsonUtils.toObject(joData, UserInfo.class);
                                userInfo.setPhone(phone);
                                userInfo.setPwd(password);
                                userInfo.setIsLogined(true);
                                userInfo.setShowVip(1);
                                // 清空原先保存的用户信息
                                UserInfoManager.getInstance().clear();
                                // 保存用户信息
                                String loginInfo = GsonUtils.toJson(userInfo);
                                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(RegisterActivity.this);
                                // apply writes the preference asynchronously, so onRegisterSuccess
                                // does not wait for the disk write.
                                preferences.edit()
                                        .putString("login_info", loginInfo)
                                        .apply();
                                onRegisterSuccess();
                            }
                        } else {
                            Toast.makeText(RegisterActivity.this, jo.optString("returnMsg"), Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // Both onError and onFinished dismiss the dialog; the isShowing check makes the
                // second call do nothing.
                dismissLoadingDialog();
            }

            @Override
            public void onCancelled(CancelledException cex) {
                dismissLoadingDialog();
            }

            @Override
            public void onFinished() {
                dismissLoadingDialog();
            }
        });
    }

    /**
     * 注册成功回调
     */
    private void onRegisterSuccess() {
        // The table is created first, then the result is set, the event is posted and the screen
        // finishes.
        createUserTable();
        setResult(RESULT_OK);
        EventBus.getDefault().post(new LoginSuccessEvent());
        finish();
    }

    /**
     * 创建当前用户的数据表
     */
    private void createUserTable() {
        try {
            // run() is called directly on the Thread object, so the SQL runs on the current
            // thread, and any SQLException, such as the table already existing, reaches the catch
            // below.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    DatabaseHelper helper = DatabaseHelper.getInstance(BaseApplication.getInstance());
                    SQLiteDatabase database = helper.getWritableDatabase();
                    // Table name is "han_" plus the phone from UserInfoManager; for example, phone
                    // 13800000000 gives han_13800000000 with a single goodsId primary key column.
                    database.execSQL("CREATE TABLE han_" + UserInfoManager.getInstance().getPhone() + " (goodsId INTEGER PRIMARY KEY)");
                }
            }).run();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void showLoadingDialog(String tips) {
        // Returns early only when the activity is finishing and a dialog is already showing;
        // otherwise a new dialog replaces the field each time. The layout reg_success_dialog is
        // installed after show, and its dialog_text view receives tips.
        if (isFinishing() && null != progressDialog && progressDialog.isShowing()) {
            return;
        }
        progressDialog = new ProgressDialog(this, R.style.ckp_FullScreenDialog);
        progressDialog.show();
        progressDialog.setCanceledOnTouchOutside(true);
        progressDialog.setCancelable(true);
        progressDialog.setContentView(R.layout.reg_success_dialog);
        TextView view = progressDialog.findViewById(R.id.dialog_text);
        view.setText(tips);
    }

    /**
     * 隐藏加载对话框
     */
    @Override
    public void dismissLoadingDialog() {
        // Cancels only while the activity is not destroyed and the dialog is showing, so repeated
        // calls are harmless.
        if (!isDestroyed() && null != progressDialog && progressDialog.isShowing()) {
            progressDialog.cancel();
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Ids other than the two known radio buttons leave userType unchanged.
        switch (checkedId) {
            case R.id.car_owner:
                userType = 1;
                break;
            case R.id.car_owner_2:
                userType = 2;
                break;
        }
    }

    /**
     * Back finishes with RESULT_CANCELED. Each type layout sets userType and swaps both
     * backgrounds so only one looks selected. userType is also written by the radio group, so the
     * last choice made either way wins.
     */
    FastClickListener clickListener = new FastClickListener() {
        @Override
        public void onFastClick(View view) {
            switch (view.getId()) {
                case R.id.nav_left_bt:
                    setResult(RESULT_CANCELED);
                    finish();
                    break;
                case R.id.register:
                    doRegister();
                    break;
                case R.id.ll_car_owner:
                    userType = 1;
                    carOwnerLayout.setBackgroundResource(R.drawable.choose_select);
                    cargoLayout.setBackgroundResource(R.drawable.choose_normal);
                    break;
                case R.id.ll_car_cargo:
                    userType = 2;
                    carOwnerLayout.setBackgroundResource(R.drawable.choose_normal);
                    cargoLayout.setBackgroundResource(R.drawable.choose_select);
                    break;
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        // initViews must run first because setupAgreementText uses agreementView.
        initViews();
        setupAgreementText();
    }
}
