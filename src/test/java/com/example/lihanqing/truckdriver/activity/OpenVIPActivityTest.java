/*
 * Robolectric tests for the VIP purchase screen against the local backend. Most tests first
 * register and log in a new user through RegisterActivity, then drive OpenVIPActivity by taps and
 * check the offers, selection styling, input toasts and both payment paths. PayTask answers every
 * Alipay payment with its default status unless a test sets the next one, and WXAPIFactory only
 * records the PayReq it is sent. The test instance subscribes itself to EventBus to count
 * VipUpdatedEvent.
 */
package com.example.lihanqing.truckdriver.activity;

import static com.example.lihanqing.truckdriver.activity.Screens.await;
import static com.example.lihanqing.truckdriver.activity.Screens.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.example.lihanqing.truckdriver.R;
import com.example.lihanqing.truckdriver.constants.Constants;
import com.example.lihanqing.truckdriver.event.VipUpdatedEvent;
import com.example.lihanqing.truckdriver.manager.UserInfoManager;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import de.greenrobot.event.EventBus;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OpenVIPActivityTest {
    /**
     * Static because JUnit builds a new instance for each test; the number gives every user a new
     * phone, 13700000001, 13700000002 and so on, since the backend keeps users for the whole run
     * and refuses a repeat.
     */
    private static int users;
    private OpenVIPActivity activity;
    private int vipEvents;

    @BeforeClass
    public static void startBackend() throws Exception {
        Screens.startBackend();
    }

    /**
     * greenrobot EventBus finds this handler by its onEvent name once a test registers the
     * instance.
     */
    public void onEvent(VipUpdatedEvent event) {
        vipEvents++;
    }

    /** Registers and logs in a new user through the app, then opens the screen with its offers loaded. */
    private void openAsNewUser() throws Exception {
        Screens.register(Robolectric.setupActivity(RegisterActivity.class), String.format("137%08d", ++users));
        activity = Robolectric.setupActivity(OpenVIPActivity.class);
        // Offers come back on a worker thread and are applied on the main looper, so the test
        // idles until the last label is filled, that is, ends with 元.
        await(() -> text(R.id.three_year).endsWith("元"));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int background(int id) {
        // Gives the resource that a background was inflated from, so selection can be checked as
        // pay_select against bg_white_normal.
        return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
    }

    private boolean checked(int id) {
        return ((CheckBox) activity.findViewById(id)).isChecked();
    }

    /**
     * Taps in this order because btn_pay checks the amount first and then the method.
     */
    private void pay(int option, int method) throws Exception {
        click(activity, option);
        click(activity, method);
        click(activity, R.id.btn_pay);
    }

    @Test
    public void offersComeFromServer() throws Exception {
        openAsNewUser();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.notify).getVisibility());
        // Each label joins name, balance and 元 from the backend's catalogue; a double balance
        // prints as 600.0.
        assertEquals("一年VIP600.0元", text(R.id.one_year));
        assertEquals("两年VIP1000.0元", text(R.id.two_year));
        assertEquals("三年VIP1200.0元", text(R.id.three_year));
    }

    @Test
    public void withoutLoginServerMessageIsShown() throws Exception {
        activity = Robolectric.setupActivity(OpenVIPActivity.class);
        // With no saved login, proList replies with 请先登录, and the screen must show that message as
        // a toast.
        await(() -> "请先登录".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void choosingHighlightsOfferAndOneMethod() throws Exception {
        openAsNewUser();
        click(activity, R.id.two_year);
        assertEquals("支付金额：1000.0元", text(R.id.money));
        assertEquals(R.drawable.pay_select, background(R.id.two_year));
        assertEquals(R.drawable.bg_white_normal, background(R.id.one_year));

        click(activity, R.id.item_wx);
        assertTrue(checked(R.id.checkbox_wx) && !checked(R.id.checkbox_alipay));
        click(activity, R.id.item_alipay);
        assertTrue(checked(R.id.checkbox_alipay) && !checked(R.id.checkbox_wx));
    }

    @Test
    public void payNeedsAmountThenMethod() throws Exception {
        openAsNewUser();
        click(activity, R.id.btn_pay);
        assertEquals("请选择支付金额", ShadowToast.getTextOfLatestToast());
        click(activity, R.id.one_year);
        click(activity, R.id.btn_pay);
        assertEquals("请选择支付方式", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void alipayCancelStaysUnpaid() throws Exception {
        openAsNewUser();
        pay(R.id.two_year, R.id.item_alipay);
        await(() -> "支付取消".equals(ShadowToast.getTextOfLatestToast()));
        // The order string's amount comes from the server's catalogue for the chosen offer, here
        // two years at 1000.0; PayTask gives its default status, which the screen must treat as
        // cancelled.
        assertTrue(PayTask.getLastOrderInfo().endsWith("total_amount=1000.0"));
        assertFalse(activity.isFinishing());
        assertEquals(0, UserInfoManager.getInstance().getIsExpen());
    }

    @Test
    public void alipaySuccessMakesVip() throws Exception {
        openAsNewUser();
        EventBus.getDefault().register(this);
        // Affects only the next payV2 call; PayTask goes back to its default afterwards.
        PayTask.setResultStatus("9000");
        pay(R.id.three_year, R.id.item_alipay);
        await(activity::isFinishing);
        EventBus.getDefault().unregister(this);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
        assertEquals(1, vipEvents);
        assertEquals(1, UserInfoManager.getInstance().getIsExpen());
        // A new screen reads isExpen 1 from preferences and hides the notify view that a non-VIP
        // user sees.
        activity = Robolectric.setupActivity(OpenVIPActivity.class);
        assertEquals(View.GONE, activity.findViewById(R.id.notify).getVisibility());
    }

    @Test
    public void wechatPaySendsServerRequest() throws Exception {
        openAsNewUser();
        // Captured before paying so the wait ends only on a new request, not on one left by an
        // earlier test in the same JVM.
        PayReq before = WXAPIFactory.getLastReq();
        pay(R.id.one_year, R.id.item_wx);
        await(() -> WXAPIFactory.getLastReq() != before);

        PayReq req = WXAPIFactory.getLastReq();
        assertEquals(Constants.WX_APP_ID, req.appId);
        assertTrue(req.prepayId.startsWith("wx"));
        // The backend signs with MD5 and uppercases the 32 hex digits.
        assertTrue(req.sign.matches("[0-9A-F]{32}"));
        assertEquals("Sign=WXPay", req.packageValue);
    }

    @Test
    public void wechatReturnEndsScreen() throws Exception {
        ActivityController<OpenVIPActivity> controller = Robolectric.buildActivity(OpenVIPActivity.class).setup();
        activity = controller.get();
        ActivityInfo info = activity.getPackageManager().getActivityInfo(new ComponentName(activity, OpenVIPActivity.class), 0);
        // singleTop delivers WeChat's return to this instance through onNewIntent; a resultCode
        // extra of 0 must finish the screen with RESULT_OK.
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, info.launchMode);

        controller.newIntent(new Intent().putExtra("resultCode", 0));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void backLeavesScreen() {
        activity = Robolectric.setupActivity(OpenVIPActivity.class);
        // Needs no login or backend reply: back works before any offers load.
        click(activity, R.id.nav_left_bt);
        assertTrue(activity.isFinishing());
    }
}
