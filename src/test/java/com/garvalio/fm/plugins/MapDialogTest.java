/*
 * Checks the dialog, picker and legend jobs of the map plugins. Each test hands a body to the
 * inherited each helper and runs jobs with run. It then takes the dialog Robolectric showed last,
 * clicks its views, and reads the alertViewClicked event. A cancelled dialog must leave no event
 * behind.
 */
package com.garvalio.fm.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garvalio.fm.plugins.gdmapview.R;
import com.garvalio.fm.plugins.gdmapview.picker.wheelview.view.WheelView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The map plugins' dialogs, picker and legend, against both plugins. */
@RunWith(RobolectricTestRunner.class)
public class MapDialogTest extends Maps {

    /**
     * Reads the payload of the next alertViewClicked event, which the box, mode and sync dialogs
     * report through.
     */
    private JSONObject clicked() throws Exception {
        return event("alertViewClicked");
    }

    @Test
    public void dialogsGiveWhatWasChosen() throws Exception {
        each(() -> {
            run("showInfo", "{\"title\":\"提示\"}");
            assertEquals("提示", ShadowToast.getTextOfLatestToast());

            run("showBox", "{\"title\":\"删除?\"}");
            Dialog box = ShadowDialog.getLatestDialog();
            assertEquals("删除?", ((TextView) box.findViewById(R.id.tv_title)).getText().toString());
            box.findViewById(R.id.but_b).performClick();
            // but_b answers index 1 and also dismisses the box.
            assertEquals(1, clicked().getInt("index"));
            assertFalse(box.isShowing());

            run("showSwitchMode", "{\"title\":\"智能模式\"}");
            Dialog mode = ShadowDialog.getLatestDialog();
            ((CheckBox) mode.findViewById(R.id.cb_prompt)).setChecked(true);
            // With cb_prompt checked, but_a reports tip YES.
            mode.findViewById(R.id.but_a).performClick();
            assertEquals("YES", clicked().getString("tip"));

            run("showAlertView", null);
            Dialog sync = ShadowDialog.getLatestDialog();
            ((CheckBox) sync.findViewById(R.id.cb_share)).setChecked(true);
            ((CheckBox) sync.findViewById(R.id.cb_upload)).setChecked(true);
            // cb_share and cb_upload exclude each other: checking cb_upload clears cb_share, so
            // the confirm reports index 1 and selected upload.
            assertFalse(((CheckBox) sync.findViewById(R.id.cb_share)).isChecked());
            sync.findViewById(R.id.but_determine).performClick();
            JSONObject chosen = clicked();
            assertEquals(1, chosen.getInt("index"));
            assertEquals("upload", chosen.getString("selected"));

            run("showBusyDialog", "{\"title\":\"\"}");
            Dialog busy = ShadowDialog.getLatestDialog();
            // The message view comes from the first busy dialog, and the second showBusyDialog
            // must update this same view. An empty title hides the message with GONE, and a
            // non-empty one shows it.
            TextView message = busy.findViewById(R.id.tv_loadingmsg);
            assertEquals(View.GONE, message.getVisibility());
            run("showBusyDialog", "{\"title\":\"加载中\"}");
            assertEquals("加载中", message.getText().toString());
            assertEquals(View.VISIBLE, message.getVisibility());
            run("hideBusyDialog", null);
            assertFalse(busy.isShowing());
        });
    }

    @Test
    public void thePickerAnswersTheSelectedItem() throws Exception {
        each(() -> {
            String data = "{\"data\":[{\"id\":\"1\",\"name\":\"甲\"},{\"id\":\"2\",\"name\":\"乙\",\"lat\":\"30.1\",\"lon\":\"120.1\"},{\"id\":\"3\",\"name\":\"丙\"}]}";
            run("showPicker", data);
            Dialog picker = ShadowDialog.getLatestDialog();
            WheelView wheel = picker.findViewById(R.id.options1);
            // The wheel opens on index 1. Moving it to 2 and pressing tv_finish answers the third
            // item's id and name.
            assertEquals(1, wheel.getCurrentItem());
            wheel.setCurrentItem(2);
            picker.findViewById(R.id.tv_finish).performClick();
            // await gives an Object, so its string form is parsed back into JSON.
            JSONObject chosen = new JSONObject(host.await("alertViewClicked").toString());
            assertEquals("3", chosen.getString("id"));
            assertEquals("丙", chosen.getString("name"));
            assertFalse(picker.isShowing());

            run("showPicker", data);
            picker = ShadowDialog.getLatestDialog();
            // Cancel closes the picker without an event.
            picker.findViewById(R.id.tv_cancel).performClick();
            assertFalse(picker.isShowing());
            assertFalse(host.has("alertViewClicked"));
        });
    }

    @Test
    public void theLegendShowsOnceAndHides() throws Exception {
        each(() -> {
            run("showLegend", "{\"width\":100,\"height\":80,\"x\":10,\"y\":20}");
            run("showLegend", "{\"width\":100,\"height\":80,\"x\":10,\"y\":20}");
            // Counts LinearLayout children that aren't StyleLinearLayout after two identical
            // showLegend calls. Exactly one must exist, so a repeated show adds no second legend.
            int legends = 0;
            LinearLayout legend = null;
            for (int i = 0; i < view().getChildCount(); i++) {
                if (view().getChildAt(i) instanceof LinearLayout && !(view().getChildAt(i) instanceof com.garvalio.fm.plugins.gdmapview.StyleLinearLayout)) {
                    legends++;
                    legend = (LinearLayout) view().getChildAt(i);
                }
            }
            assertEquals(1, legends);
            // After 300 ms of looper time, the legend has slid to translationX 10, the x passed.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
            assertEquals(10f, legend.getTranslationX(), 0);
            run("hideLegend", null);
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
            // hideLegend slides it to -100, minus its width, and leaves it VISIBLE.
            assertEquals(-100f, legend.getTranslationX(), 0);
            assertTrue(legend.getVisibility() == View.VISIBLE);
        });
    }

    /**
     * Local shadowOf for Looper, because this class has no static import of Robolectric's
     * Shadows.shadowOf.
     */
    private static org.robolectric.shadows.ShadowLooper shadowOf(android.os.Looper looper) {
        return org.robolectric.Shadows.shadowOf(looper);
    }
}
