package com.pelrelio.parent.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdjustTextViewTest {

    private <V extends TextView> V layOut(V view, String text) {
        view.setText(text);
        view.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 200, 100);
        return view;
    }

    @Test
    public void longTextShrinksToWidthAndShortTextGrowsBack() {
        AdjustTextView view = new AdjustTextView(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.textSize, "40px").build());

        layOut(view, "a rather long option title that cannot fit");
        float shrunk = view.getTextSize();
        assertTrue("shrunk below 40: " + shrunk, shrunk < 40);
        assertTrue(view.getPaint().measureText(view.getText().toString()) < 200);

        // A recycled grid cell gets a short title: it must be fitted from the full range again.
        layOut(view, "Apps");
        assertTrue("grew back: " + view.getTextSize(), view.getTextSize() > shrunk);
        assertEquals(40f, view.getTextSize(), 1f);
    }

    @Test
    public void checkedTextFittedOnceStillShrinksALongerWord() {
        AutoSizeCheckedText view = new AutoSizeCheckedText(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.textSize, "40px").build());
        layOut(view, "Apps");

        // A recycled row gets a word too long for the width at the size the first fit chose.
        view.setText("Configuracionesavanzadasdeltelefono");
        assertTrue("shrunk to fit: " + view.getTextSize(),
                view.getPaint().measureText(view.getText().toString()) < 200);
    }
}
