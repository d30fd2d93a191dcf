/*
 * Checks that an AspectRatioImageView given widthRatio 0.5 and a ratio target of @id/recycler,
 * then placed straight in the content frame of a set-up screen, still measures to the exact width
 * it is given.
 */
package com.mivorio.dev546104.app972790;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    @Test
    public void aRatioTargetThatIsNoAncestorLeavesTheSpecsAsGiven() {
        Activity screen = Robolectric.buildActivity(Website734465.class).setup().get();
        AspectRatioImageView image = new AspectRatioImageView(screen, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.ratioTarget, "@id/recycler").addAttribute(R.attr.widthRatio, "0.5").build());
        ((ViewGroup) screen.findViewById(android.R.id.content)).addView(image);
        // Both specs are EXACTLY, so any ratio applied would show as a width other than 300.
        image.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        assertEquals(300, image.getMeasuredWidth());
    }
}
