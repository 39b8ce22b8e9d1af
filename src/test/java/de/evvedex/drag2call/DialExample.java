/*
 * Drives one outgoing call through the app under Robolectric and prints each step. It builds the
 * settings screen first, which stores its defaults, so the receivers see the switches on. It then
 * dials the number from the "number" property through Drag2CallTest.dial. If the app held the call
 * and started a screen, it builds that screen, saves a PNG of its window, and drags the glow pad
 * to the side chosen by the "drag" property. Last it reports which call, if any, was placed.
 */
package de.evvedex.drag2call;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: plays the phone's part for one dialled number.
 * mvn -q test -Dtest=DialExample -Dnumber=0301234567 -Ddrag=call|reject
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DialExample {

    @Test
    public void dial() throws Exception {
        final Application phone = RuntimeEnvironment.getApplication();
        final String number = System.getProperty("number", "0301234567");
        Robolectric.buildActivity(Drag2CallPreferenceActivity.class).setup();

        final boolean held = Drag2CallTest.dial(phone, number) == null;
        System.out.println("Dialled " + number + ": " + (held ? "held by the app" : "not held, the call goes through"));
        final Intent screen = shadowOf(phone).getNextStartedActivity();
        if (screen != null) {
            final Drag2CallActivity activity = Robolectric.buildActivity(Drag2CallActivity.class, screen).setup().get();
            final View window = activity.getWindow().getDecorView();
            // The decor view has its laid-out size only after setup(), and the NATIVE graphics
            // mode makes draw fill the bitmap with real pixels.
            final Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(shot));
            try (FileOutputStream out = new FileOutputStream("target/drag2call.png")) {
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen shown, saved to target/drag2call.png");
            // Any drag value other than "call" drags to the reject side.
            Drag2CallTest.drag(activity.glowPad, "call".equals(System.getProperty("drag", "call")));
        }
        // getNextStartedActivity already took the screen's intent, so placedCall looks only at
        // what the drag started.
        final String call = Drag2CallTest.placedCall(phone);
        System.out.println(call == null ? "No call placed" : "Call placed: " + call);
    }
}
