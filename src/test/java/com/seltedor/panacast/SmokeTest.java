package com.seltedor.panacast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void signIn() {
        StartingActivity a = Robolectric.buildActivity(StartingActivity.class).setup().get();
        assertEquals("Sign in", ((TextView) a.findViewById(R.id.txtSignin)).getText().toString());
        a.findViewById(R.id.txtSignin).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }
}
