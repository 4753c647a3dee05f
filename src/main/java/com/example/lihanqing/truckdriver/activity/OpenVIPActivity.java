/*
 * Lets the user pick one of three VIP terms and a payment channel, then pays through the Alipay or
 * WeChat SDK. onCreate routes every click to one FastClickListener and calls loadVipMoneyInfo,
 * which replaces the default prices and labels with the server's product list and keeps that list
 * so a chosen term can be mapped to a product id. Pressing pay posts the token and proId to the
 * endpoint for the chosen channel. The reply either feeds payUrl to a background Alipay PayTask,
 * whose result comes back to the main thread through handler, or is turned into a WeChat PayReq. A
 * successful payment marks the user as paid, posts VipUpdatedEvent and finishes with RESULT_OK.
 */
package com.example.lihanqing.truckdriver.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.example.lihanqing.truckdriver.R;
import com.example.lihanqing.truckdriver.constants.Constants;
import com.example.lihanqing.truckdriver.constants.UrlConstants;
import com.example.lihanqing.truckdriver.event.VipUpdatedEvent;
import com.example.lihanqing.truckdriver.data.PayInfo;
import com.example.lihanqing.truckdriver.data.PayResult;
import com.example.lihanqing.truckdriver.data.VipMoneyInfo;
import com.example.lihanqing.truckdriver.manager.UserInfoManager;
import com.example.lihanqing.truckdriver.util.GsonUtils;
import com.example.lihanqing.truckdriver.util.ToastUtil;
import com.example.lihanqing.truckdriver.view.FastClickListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.Map;

import de.greenrobot.event.EventBus;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class OpenVIPActivity extends BaseActivity {
    private TextView oneYearView, twoYearView, threeYearView;
    private TextView notifyView, moneyView;
    private Button payButton;
    /**
     * Alipay order string, taken from the forwardUrl field of the pay-info reply; it is set in
     * requestPayInfo before startAlipay and read by payRunnable on the worker thread.
     */
    private String payUrl;
    private CheckBox alipayCheckBox, wxCheckBox;
    private String orderNum;
    /**
     * 价格
     */
    public double oneYearPrice = 600, twoYearPrice = 1000, threeYearPrice = 1200;
    /**
     * Server products in the order one, two, three years; null until loadVipMoneyInfo succeeds.
     * Its index matches the proType passed to selectVipOption.
     */
    private ArrayList<VipMoneyInfo> vipMoneyList;
    /**
     * 0 means no method chosen, 1 Alipay, 2 WeChat. Pay is refused while it is 0, and the value
     * picks both the endpoint and the branch in the reply handler.
     */
    private int payType = 0;
    /**
     * 选中的价格
     */
    private double selectedMoney;
    /**
     * Product id sent as proId. It stays 0 until a term is tapped after the product list has
     * loaded with enough entries.
     */
    private int proId;
    private IWXAPI wxApi;

    /**
     * One listener serves every clickable view and dispatches on view id. The two checkboxes are
     * kept mutually exclusive by setting both on each tap, so they behave as a radio pair.
     */
    FastClickListener clickListener = new FastClickListener() {
        @Override
        public void onFastClick(View view) {
            switch (view.getId()) {
                case R.id.one_year:
                    selectVipOption(oneYearView, oneYearPrice, 0);
                    break;
                case R.id.two_year:
                    selectVipOption(twoYearView, twoYearPrice, 1);
                    break;
                case R.id.three_year:
                    selectVipOption(threeYearView, threeYearPrice, 2);
                    break;
                case R.id.item_alipay:
                    payType = 1;
                    alipayCheckBox.setChecked(true);
                    wxCheckBox.setChecked(false);
                    break;
                case R.id.item_wx:
                    payType = 2;
                    alipayCheckBox.setChecked(false);
                    wxCheckBox.setChecked(true);
                    break;
                case R.id.btn_pay:
                    // A selectedMoney of 0 means no term has been tapped yet; a server price of 0
                    // would be blocked the same way.
                    if (selectedMoney == 0) {
                        Toast.makeText(OpenVIPActivity.this, "请选择支付金额", Toast.LENGTH_SHORT).show();
                    } else if (payType == 0) {
                        Toast.makeText(OpenVIPActivity.this, "请选择支付方式", Toast.LENGTH_SHORT).show();
                    } else {
                        requestPayInfo();
                    }
                    break;
                case R.id.nav_left_bt:
                    onBackPressed();
                    break;
            }
        }
    };

    /**
     * Resets all three term backgrounds before highlighting target, so only one term looks
     * selected. It stores the price for the pay check, shows it through R.string.money, and looks
     * up the product id by index. For example, tapping two_year passes 1 and takes proList[1].id.
     * If the list is missing or too short, proId keeps its previous value.
     */
    private void selectVipOption(TextView target, double price, int proType) {

        oneYearView.setBackgroundResource(R.drawable.bg_white_normal);
        twoYearView.setBackgroundResource(R.drawable.bg_white_normal);
        threeYearView.setBackgroundResource(R.drawable.bg_white_normal);
        target.setBackgroundResource(R.drawable.pay_select);
        selectedMoney = price;
        // String.valueOf on a double keeps the decimal, so the default two-year price is shown as
        // "1000.0".
        moneyView.setText(String.format(getString(R.string.money), String.valueOf(price)));
        if (vipMoneyList != null && vipMoneyList.size() > proType) {
            proId = vipMoneyList.get(proType).getId();
        }
    }

    /**
     * Runs on the thread started by startAlipay because payV2 blocks until the Alipay flow
     * returns. The result map is wrapped in a Message with what = 1 and handed to handler, so that
     * toasts and finish run on the main thread.
     */
    Runnable payRunnable = new Runnable() {

        @Override
        public void run() {
            // 构造PayTask 对象
            PayTask alipay = new PayTask(OpenVIPActivity.this);
            // 调用支付接口，获取支付结果
            Map<String, String> result = alipay.payV2(payUrl, true);
            Message msg = new Message();
            msg.what = 1;
            msg.obj = result;
            handler.sendMessage(msg);
        }
    };

    /**
     * Created during field initialisation on the main thread, so the no-argument Handler binds to
     * the main looper. Only what = 1, the Alipay result, is handled.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    @SuppressWarnings("unchecked")
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        onPaySuccess();
                    } else {
                        // “8000” 代表支付结果还在等待确认
                        if (TextUtils.equals(resultStatus, "8000")) {
                            ToastUtil.showToast(OpenVIPActivity.this, "支付结果确认中");

                        } else {
                            // 其他值就可以判断为支付失败，包括用户主动取消支付，或者系统返回的错误
                            if (TextUtils.equals(resultStatus, "6001")) {
                                ToastUtil.showToast(OpenVIPActivity.this, "支付取消");

                            } else if (TextUtils.equals(resultStatus, "6002")) {
                                ToastUtil.showToast(OpenVIPActivity.this, "网络异常");

                            } else if (TextUtils.equals(resultStatus, "5000")) {
                                ToastUtil.showToast(OpenVIPActivity.this, "重复请求");

                            } else {
                                ToastUtil.showToast(OpenVIPActivity.this, "支付失败");

                            }
                        }
                    }
                    break;
                }
            }
        }
    };

    //微信支付
    private void startWxPay(PayInfo info) {
        // A null PayInfo, such as a failed parse of the reply, returns without any message.
        if (info == null)
            return;
        //判断支付 API 是否支持
        boolean isPaySupported = wxApi.getWXAppSupportAPI() >= 570425345;
        if (isPaySupported) {
            //调起微信 APP 进行支付
            PayReq req = new PayReq();
            req.appId = info.getAppid();
            req.nonceStr = info.getNoncestr();
            req.partnerId = info.getPartnerid();//商户号
            req.prepayId = info.getPrepayid();//交易 id
            req.packageValue = "Sign=WXPay";//固定值
            req.timeStamp = info.getTimestamp();//时间戳
            req.sign = info.getSign();
            // The app id is registered just before every sendReq. The payment outcome is not
            // returned to this method.
            wxApi.registerApp(Constants.WX_APP_ID);
            wxApi.sendReq(req);
        } else {
            ToastUtil.showToast(this, "不支持微信支付");
        }
    }

    //获取开通VIP金额信息
    private void loadVipMoneyInfo() {
        // Posts the user token. On returnCode 0 it reads data.proList as a JSON array string and
        // parses it with Gson. A non-zero code shows returnMsg, and network errors are ignored,
        // leaving the default prices.
        RequestParams params = new RequestParams(UrlConstants.URL_GET_VIP_MONEY_INFO);
        params.addBodyParameter("token", UserInfoManager.getInstance().getToken());
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {

                try {
                    JSONObject jo = new JSONObject(result);
                    int resCode = jo.optInt("returnCode");
                    if (resCode == 0) {
                        JSONObject joData = jo.optJSONObject("data");
                        // getString throws JSONException if proList is absent; the catch below
                        // only logs it.
                        String proList = joData.getString("proList");
                        if (proList != null) {
                            vipMoneyList = new Gson().fromJson(proList, new TypeToken<ArrayList<VipMoneyInfo>>() {
                            }.getType());
                            // Prices and labels are replaced only when at least three products
                            // arrive. With fewer, the defaults stay, but the shorter list is still
                            // kept for the proId lookup.
                            if (vipMoneyList != null && vipMoneyList.size() >= 3) {
                                oneYearPrice = vipMoneyList.get(0).getBalance();
                                twoYearPrice = vipMoneyList.get(1).getBalance();
                                threeYearPrice = vipMoneyList.get(2).getBalance();
                                // Label is name + price + 元; for example, a balance of 600 renders
                                // as the product name followed by "600.0元".
                                oneYearView.setText(vipMoneyList.get(0).getName() + oneYearPrice + "元");
                                twoYearView.setText(vipMoneyList.get(1).getName() + twoYearPrice + "元");
                                threeYearView.setText(vipMoneyList.get(2).getName() + threeYearPrice + "元");
                            }
                        }
                    } else {
                        Toast.makeText(OpenVIPActivity.this, jo.optString("returnMsg"), Toast.LENGTH_SHORT).show();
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

    //请求支付接口
    private void requestPayInfo() {
        // Defaults to the Alipay endpoint and switches to WeChat only when payType is 2.
        String url = UrlConstants.URL_GET_ALI_PAY_INFO;
        if (payType == 2) {
            url = UrlConstants.URL_GET_WX_PAY_INFO;
        }
        RequestParams params = new RequestParams(url);
        params.addBodyParameter("token", UserInfoManager.getInstance().getToken());
        params.addBodyParameter("proId", String.valueOf(proId));
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject jo = new JSONObject(result);
                    JSONObject joData = jo.optJSONObject("data");
                    int resCode = jo.optInt("returnCode");
                    // Payment starts only when returnCode is 0 and data is present. payType is
                    // read again here, at reply time, to choose between the Alipay and WeChat
                    // paths.
                    if (resCode == 0) {
                        if (joData != null) {
                            if (payType == 1) {
                                payUrl = joData.optString("forwardUrl");
                                orderNum = joData.optString("orderNum");
                                startAlipay();
                            } else {
                                //wx支付
                                PayInfo payInfo = GsonUtils.toObject(joData.toString(), new TypeToken<PayInfo>() {
                                }.getType());
                                startWxPay(payInfo);
                            }
                        }
                    } else if (jo.optInt("returnCode") == 99) {
                        ToastUtil.showShortToast(OpenVIPActivity.this, jo.optString("returnMsg"));
                    } else {
                        ToastUtil.showShortToast(OpenVIPActivity.this, jo.optString("returnMsg"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastUtil.showShortToast(OpenVIPActivity.this, getString(R.string.net_error));
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                ToastUtil.showShortToast(OpenVIPActivity.this, getString(R.string.net_error));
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
     * 跳转到支付宝支付页面
     */
    private void startAlipay() {
        // Runs on a new thread because payV2 inside payRunnable blocks.
        new Thread(payRunnable).start();
    }

    /**
     * 支付成功
     */
    private void onPaySuccess() {
        // Sets the same isExpen flag that onCreate checks to decide whether notifyView is shown.
        UserInfoManager.getInstance().setIsExpen(1);
        ToastUtil.showToast(this, "支付成功");
        // setResult must come before finish so the caller receives RESULT_OK.
        setResult(RESULT_OK);
        EventBus.getDefault().post(new VipUpdatedEvent());
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_open_vip);
        // Created before any click, so startWxPay always has an API instance.
        wxApi = WXAPIFactory.createWXAPI(this, Constants.WX_APP_ID);
        oneYearView = findViewById(R.id.one_year);
        twoYearView = findViewById(R.id.two_year);
        threeYearView = findViewById(R.id.three_year);
        notifyView = findViewById(R.id.notify);
        moneyView = findViewById(R.id.money);
        payButton = findViewById(R.id.btn_pay);
        alipayCheckBox = findViewById(R.id.checkbox_alipay);
        wxCheckBox = findViewById(R.id.checkbox_wx);

        findViewById(R.id.nav_left_bt).setOnClickListener(clickListener);
        oneYearView.setOnClickListener(clickListener);
        twoYearView.setOnClickListener(clickListener);
        threeYearView.setOnClickListener(clickListener);
        payButton.setOnClickListener(clickListener);
        findViewById(R.id.item_alipay).setOnClickListener(clickListener);
        findViewById(R.id.item_wx).setOnClickListener(clickListener);

        // notifyView is shown only while isExpen is 0.
        if (UserInfoManager.getInstance().getIsExpen() == 0) {
            notifyView.setVisibility(View.VISIBLE);
        } else {
            notifyView.setVisibility(View.GONE);
        }
        //获取vip金额
        loadVipMoneyInfo();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // getIntExtra returns 0 when the extra is missing, so an intent without resultCode also
        // finishes the screen with RESULT_OK.
        int resultCode = intent.getIntExtra("resultCode", 0);

        if (resultCode == 0) {
            setResult(RESULT_OK);
            finish();
        }
    }
}
