package com.ixdadex.busapp;


import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertTrue;

public class LoginActivityTest extends AppTestSupport {

    @Test
    public void startsWithTheSignInForm() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertTrue(activity.findViewById(R.id.username_edit_text).isShown());
        assertTrue(activity.findViewById(R.id.password_edit_text).isShown());
        assertTrue(activity.findViewById(R.id.login_button).isShown());
    }
}
