package com.example.lihanqing.truckdriver.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.example.lihanqing.truckdriver.R;

import java.io.IOException;
import java.net.BindException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

/** What the screen tests share: the backend stand-in, taps, and waiting for the network. */
final class Screens {
    static void startBackend() throws IOException {
        try {
            BackendServer.start(BackendServer.PORT);
        } catch (BindException alreadyStarted) {
            // another test class of this run started it
        }
    }

    /** Idles the main looper until the condition holds: HTTP answers come back on it. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** A tap after the pause that FastClickListener asks between two taps. */
    static void click(Activity activity, int id) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        activity.findViewById(id).performClick();
    }

    static void fill(Activity activity, String phone, String password, String confirmPassword) {
        ((TextView) activity.findViewById(R.id.phone)).setText(phone);
        ((TextView) activity.findViewById(R.id.password)).setText(password);
        ((TextView) activity.findViewById(R.id.confirm_password)).setText(confirmPassword);
    }

    /** Registers through the register screen and waits for it to end. */
    static void register(RegisterActivity activity, String phone) throws InterruptedException {
        fill(activity, phone, "secret", "secret");
        click(activity, R.id.register);
        await(activity::isFinishing);
    }
}
