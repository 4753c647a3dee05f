/*
 * Robolectric tests for the register screen against the local backend. They cover role choice
 * styling, the five input checks in their order, a full register and login that saves login_info
 * and creates the user's table, a duplicate phone, the agreement link, and back. A new
 * RegisterActivity is set up before each test.
 */
package com.example.lihanqing.truckdriver.activity;

import static com.example.lihanqing.truckdriver.activity.Screens.await;
import static com.example.lihanqing.truckdriver.activity.Screens.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.example.lihanqing.truckdriver.R;
import com.example.lihanqing.truckdriver.constants.UrlConstants;
import com.example.lihanqing.truckdriver.db.DatabaseHelper;
import com.example.lihanqing.truckdriver.event.LoginSuccessEvent;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {
    private RegisterActivity activity;
    private int loginEvents;

    @BeforeClass
    public static void startBackend() throws Exception {
        Screens.startBackend();
    }

    @Before
    public void setUp() {
        activity = Robolectric.setupActivity(RegisterActivity.class);
    }

    public void onEvent(LoginSuccessEvent event) {
        loginEvents++;
    }

    private JSONObject loginInfo() throws Exception {
        // Reads the JSON that UserInfoManager saved; a missing entry parses as {}, so has() still
        // works.
        return new JSONObject(PreferenceManager.getDefaultSharedPreferences(activity).getString("login_info", "{}"));
    }

    @Test
    public void registerAsCargoOwnerLogsIn() throws Exception {
        click(activity, R.id.ll_car_cargo);
        assertEquals(R.drawable.choose_select, shadowOf(activity.findViewById(R.id.ll_car_cargo).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.choose_normal, shadowOf(activity.findViewById(R.id.ll_car_owner).getBackground()).getCreatedFromResId());
        EventBus.getDefault().register(this);
        // The screen finishes only after the login that follows registration, so RESULT_OK, the
        // event and login_info are checked once await returns.
        Screens.register(activity, "13800138000");
        EventBus.getDefault().unregister(this);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(1, loginEvents);
        assertEquals("13800138000", loginInfo().getString("phone"));
        // Choosing ll_car_cargo earlier is what makes auth 2 here.
        assertEquals(2, loginInfo().getInt("auth"));
        assertFalse(loginInfo().has("pwd"));
        // The per-user table is han_ plus the phone; querying sqlite_master checks that it exists
        // without relying on its columns.
        try (Cursor table = DatabaseHelper.getInstance(activity).getReadableDatabase()
                .rawQuery("SELECT name FROM sqlite_master WHERE name = ?", new String[]{"han_13800138000"})) {
            assertEquals(1, table.getCount());
        }
    }

    @Test
    public void inputChecksGiveToasts() {
        // Rows hold phone, password, confirm and expected toast; each row fails exactly one check,
        // and the rows follow the order in which the screen checks, so an empty phone is reported
        // before any password problem.
        String[][] cases = {
                {"", "secret", "secret", "请输入手机号"},
                {"23800138000", "secret", "secret", "手机号码错误"},
                {"13800138000", "", "", "请输入密码"},
                {"13800138000", "secret", "", "请确认密码"},
                {"13800138000", "secret", "other", "两次密码不一致"}};
        for (String[] c : cases) {
            Screens.fill(activity, c[0], c[1], c[2]);
            click(activity, R.id.register);
            assertEquals(c[3], ShadowToast.getTextOfLatestToast());
        }
        // No row reaches the server, so the screen stays open.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void repeatRegistrationGetsServerMessage() throws Exception {
        // Tapping car_owner_2 also yields auth 2, as the assertion below checks.
        click(activity, R.id.car_owner_2);
        Screens.register(activity, "13900139000");
        assertEquals(2, loginInfo().getInt("auth"));

        RegisterActivity again = Robolectric.setupActivity(RegisterActivity.class);
        Screens.fill(again, "13900139000", "secret", "secret");
        click(again, R.id.register);
        // The backend keeps users in memory for the whole run, so a second registration of
        // 13900139000 gets 该手机号已注册 and the screen stays open.
        await(() -> "该手机号已注册".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(again.isFinishing());
    }

    @Test
    public void agreementLinkOpensServerPage() throws Exception {
        TextView agreement = activity.findViewById(R.id.agreement);
        Spanned text = (Spanned) agreement.getText();
        // Taps the link span after the 11th character directly; the address arrives with the init
        // reply, so the test waits for the next activity to start.
        text.getSpans(11, text.length(), ClickableSpan.class)[0].onClick(agreement);
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The backend builds this address from the request's Host header, localhost:18080, so it
        // equals BASE_URL plus agreement.
        String url = UrlConstants.BASE_URL + "agreement";
        assertEquals(url, intent.getStringExtra("extra_agreement_url"));
        AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class, intent).setup().get();
        WebView page = (WebView) ((ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(url, shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void backCancels() {
        click(activity, R.id.nav_left_bt);
        assertTrue(activity.isFinishing());
        // Leaving by back without registering reports RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
