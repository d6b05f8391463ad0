/*
 * Checks the update confirm dialog. It opens on the top tracked activity with the given or default
 * labels and reports the pressed button through the callback. When the top activity is a
 * BusinessActivity, no dialog appears until another activity is set up. answers records the
 * callback calls in order.
 */
package com.yunos.tv.edu.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.taobao.atlas.runtime.c;

import com.taobao.update.TestSupport;
import com.taobao.update.ui.ConfirmDialogCallback;
import com.yunos.tv.edu.business.activity.BusinessActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UpdateUiTest {
    private final List<String> answers = new ArrayList<>();

    @Before
    public void setUp() {
        TestSupport.initRuntime();
        // Starts the activity tracker watching the application that initRuntime set. This must run
        // before any activity is built, because the tracker never sees activities created before
        // it registers.
        c.getInstance();
    }

    /**
     * Builds a callback whose labels are passed on as given, so a test can pass null or empty ones
     * and check the dialog's defaults. Each answer is appended to answers.
     */
    private ConfirmDialogCallback callback(final String title, final String confirm, final String cancel) {
        return new ConfirmDialogCallback() {
            public void onConfirm() {
                answers.add("confirm");
            }

            public void onCancel() {
                answers.add("cancel");
            }

            public String getTitleText() {
                return title;
            }

            public String getConfirmText() {
                return confirm;
            }

            public String getCancelText() {
                return cancel;
            }
        };
    }

    private static ShadowAlertDialog latest() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void theDialogOpensOnTheTopActivityWithDefaultLabelsAndCallsBack() {
        Robolectric.buildActivity(Activity.class).setup();
        // A null title, an empty confirm text and a null cancel text are all expected to become
        // the default labels asserted below.
        new UpdateConfirmDialog().alertForConfirm("msg", callback(null, "", null));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("升级提示", latest().getTitle());
        assertEquals("msg", latest().getMessage());
        assertEquals("同意", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        assertEquals("拒绝", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The click's callback is checked only after the main looper has run its pending work.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[cancel]", answers.toString());
    }

    @Test
    public void withoutAUsableTopActivityTheDialogWaitsForTheNextResumedOne() {
        Robolectric.buildActivity(BusinessActivity.class).setup();
        new UpdateConfirmDialog().alertForConfirm("install it", callback("安装", "装", "不装"));
        // No dialog may open while the tracked top activity is the BusinessActivity.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        Robolectric.buildActivity(Activity.class).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("安装", latest().getTitle());
        assertEquals("install it", latest().getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[confirm]", answers.toString());
    }
}
