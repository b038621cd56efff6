/*
 * Types into ChoosePinWidget's input and records each PIN its callback delivers. The callback
 * fires only when the text grows to the set length of 4: "123" is too short, "1234" fires, "12345"
 * and the drop back to "1234" do not.
 */
package com.elrilio.android.widget;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ChoosePinWidgetTest {

    @Test
    public void firesOnceWhenTheInputGrowsToThePinLength() {
        ChoosePinWidget widget = new ChoosePinWidget(RuntimeEnvironment.getApplication());
        List<String> pins = new ArrayList<>();
        widget.setPinLength(4);
        widget.setCallback(pins::add);
        EditText input = (EditText) widget.getInputView();

        input.setText("123");
        input.setText("1234");
        input.setText("12345");
        input.setText("1234");
        assertEquals(List.of("1234"), pins);

        // erasePin lets the next four-character entry, "9876", fire again.
        widget.erasePin();
        input.setText("9876");
        assertEquals(List.of("1234", "9876"), pins);
    }
}
