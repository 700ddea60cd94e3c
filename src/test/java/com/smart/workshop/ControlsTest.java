/*
 * Checks that the login layout's button and forgot-password label carry an asset typeface, and
 * that a failed setCustomFont leaves the typeface in place.
 */
package com.smart.workshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Typeface;
import android.widget.TextView;

import com.smart.workshop.controls.ButtonControl;
import com.smart.workshop.controls.TextViewControl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLegacyTypeface;

/** Job 17: the controls take the typeface that the layout names from assets/fonts/. */
@RunWith(RobolectricTestRunner.class)
public class ControlsTest {

    /**
     * The legacy typeface shadow records the path a typeface was created from as its family name,
     * which is what the assertions compare.
     */
    private static String family(TextView view) {
        return ((ShadowLegacyTypeface) shadowOf(view.getTypeface())).getFontDescription().getFamilyName();
    }

    @Test
    public void layoutControlsLoadAssetFontAndMissingFontKeepsDefault() {
        // setup() inflates the layout, so the controls exist before they are looked up.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ButtonControl button = activity.findViewById(R.id.btn_login);
        TextViewControl label = activity.findViewById(R.id.tv_forgot_password);
        assertEquals("fonts/Arvo-Regular.ttf", family(button));
        assertEquals("fonts/Arvo-Regular.ttf", family(label));

        Typeface before = button.getTypeface();
        // A file absent from assets makes setCustomFont return false, and the same typeface must
        // remain.
        assertFalse(button.setCustomFont(activity, "fonts/Missing.ttf"));
        assertEquals(before, button.getTypeface());
    }
}
