/*
 * Checks the fm.ui dialogs under Robolectric: showBox with its two buttons, and showAlertView with
 * a styled or unstyled list of checkable options. Each test takes the newest dialog from
 * ShadowDialog, clicks its views directly and then waits for the alertViewClicked event on the
 * Host. That event's JSON carries the button title, its index and, for lists, the ticked rows.
 */
package com.garvalio.fm.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.garvalio.fm.core.Host;
import com.garvalio.nativeframe.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UiTest {

    /**
     * Shared styling for the list dialog, a divider and a left button, with sizes given as
     * strings.
     */
    private static final String LIST = "\"divider\":{\"color\":\"#ccc\",\"height\":\"1\"},"
            + "\"leftButton\":{\"text\":\"ok\",\"textColor\":\"#000\",\"fontSize\":\"14\",\"color\":\"#fff\",\"height\":\"40\"}";

    private Host host;

    @Before
    public void start() {
        host = Host.start();
    }

    @Test
    public void showBoxGivesTheTappedButton() throws Exception {
        // Pass 0 clicks but_a and pass 1 clicks but_b; each reports its own text as title and the
        // pass number as index, and closes the dialog.
        for (int index = 0; index < 2; index++) {
            host.run("fm.ui", "showBox", "{\"title\":\"删除?\"}", null);
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals("删除?", ((TextView) dialog.findViewById(R.id.tv_title)).getText().toString());
            TextView button = dialog.findViewById(index == 0 ? R.id.but_a : R.id.but_b);
            button.performClick();
            JSONObject clicked = new JSONObject((String) host.await("alertViewClicked"));
            assertEquals(button.getText().toString(), clicked.getString("title"));
            assertEquals(index, clicked.getInt("index"));
            assertFalse(dialog.isShowing());
        }
    }

    @Test
    public void showAlertViewGivesTheTickedRows() throws Exception {
        host.run("fm.ui", "showAlertView", "{" + LIST + ",\"options\":[{\"titleText\":\"A\",\"describeText\":\"first\"},"
                + "{\"titleText\":\"B\",\"describeText\":\"second\"}]}", null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.dialog_list);
        assertEquals(2, list.getAdapter().getCount());
        android.view.View row = list.getAdapter().getView(1, null, list);
        CheckBox title = row.findViewById(R.id.cb_title);
        assertEquals("B", title.getText().toString());
        assertEquals("second", ((TextView) row.findViewById(R.id.tv_description)).getText().toString());
        // Ticking row 1 and then pressing but_right reports index 1 with the ticked rows [1].
        title.performClick();
        dialog.findViewById(R.id.but_right).performClick();
        JSONObject clicked = new JSONObject((String) host.await("alertViewClicked"));
        // Compared as a string, so the key order title, index, selected is part of the check.
        assertEquals("{\"title\":\"确定\",\"index\":1,\"selected\":[1]}", clicked.toString());
        assertFalse(dialog.isShowing());
        // Without divider or button styling the list still gets one row per option.
        host.run("fm.ui", "showAlertView", "{\"options\":[{\"titleText\":\"A\",\"describeText\":\"unstyled\"}]}", null);
        assertEquals(1, ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_list)).getAdapter().getCount());
    }

    @Test
    public void anOptionWithoutItsFieldsLeavesTheListEmpty() {
        // An option with titleText but no describeText leaves the list without any adapter, yet
        // the dialog still shows and its buttons still answer.
        host.run("fm.ui", "showAlertView", "{" + LIST + ",\"options\":[{\"titleText\":\"A\"}]}", null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNull(((ListView) dialog.findViewById(R.id.dialog_list)).getAdapter());
        // but_left reports index 0 with an empty selection.
        dialog.findViewById(R.id.but_left).performClick();
        assertEquals("{\"title\":\"取消\",\"index\":0,\"selected\":[]}", host.await("alertViewClicked"));
        assertFalse(dialog.isShowing());
    }
}
