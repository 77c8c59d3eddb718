/*
 * Exercises MainActivity's start-up flow on the simulated head unit. It covers the agreement
 * dialog with its countdown and tick box, the camera permission request and the overlay settings
 * page. The flow ends with the start of TurningBlindSpotService and HeartbeatService. Tests that
 * skip the dialog store agreement_accepted first. Permissions and overlay access are switched per
 * test through the Robolectric shadows, and car.pump runs posted work after each step.
 */
package com.syberel.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.widget.Button;
import android.widget.CheckBox;

import app.camera.callbacks.PrefsStore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class MainActivityTest extends HeadUnitTest {

    private void acceptAgreementBefore() {
        // commit writes synchronously, so the flag is stored before the activity is built and
        // reads it.
        PrefsStore.getPrefs(app).edit().putBoolean("agreement_accepted", true).commit();
    }

    @Test
    public void agreementConfirmNeedsCountdownAndTickThenSavesAndGoesOn() {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        CheckBox agree = dialog.findViewById(R.id.checkbox_agree);
        Button confirm = dialog.findViewById(R.id.btn_confirm);

        agree.setChecked(true);
        // Confirm needs both the tick and enough elapsed time. It is still disabled at 29 s with
        // the box ticked, and still disabled at 32 s while unticked.
        car.advance(Duration.ofSeconds(29));
        assertFalse(confirm.isEnabled());
        agree.setChecked(false);
        car.advance(Duration.ofSeconds(3));
        assertFalse(confirm.isEnabled());
        agree.setChecked(true);
        // Re-ticking at 32 s enables confirm at once, so unticking did not restart the countdown.
        assertTrue(confirm.isEnabled());

        confirm.performClick();
        car.pump();
        // Confirming saves the flag, finishes the activity and starts the service, since base
        // setup already granted camera and overlay.
        assertTrue(PrefsStore.getPrefs(app).getBoolean("agreement_accepted", false));
        assertTrue(activity.isFinishing());
        assertNotNull(car.service(TurningBlindSpotService.class));

        int dialogs = ShadowDialog.getShownDialogs().size();
        Robolectric.buildActivity(MainActivity.class).setup();
        // A second launch with the flag saved must show no new dialog, so the count of shown
        // dialogs stays the same.
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void declineClosesTheApp() {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_decline).performClick();
        // Declining finishes the activity without saving acceptance.
        assertTrue(activity.isFinishing());
        assertFalse(PrefsStore.getPrefs(app).getBoolean("agreement_accepted", false));
    }

    @Test
    public void cameraDeniedShowsToastAndStartsNoService() {
        acceptAgreementBefore();
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // With the camera denied, the first permission the activity requests must be CAMERA.
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);

        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        car.pump();
        assertEquals("相机权限被拒绝，无法启动服务", ShadowToast.getTextOfLatestToast());
        assertNull(car.service(TurningBlindSpotService.class));
        // The denied result must show the toast, start no service and leave the activity open.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void grantsStartForegroundServiceAndHeartbeatThenFinish() {
        acceptAgreementBefore();
        // The camera starts denied, so the permission request is made. Overlay is blocked, so the
        // settings page follows.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        ShadowSettings.setCanDrawOverlays(false);
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The grant is applied before the result is delivered, so the shadow's permission state
        // matches the GRANTED value passed in.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        car.pump();

        Intent overlayPage = car.systemPages.get(0);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlayPage.getAction());
        // The first system page opened is the overlay settings screen, and no service starts until
        // its result comes back.
        assertNull(car.service(TurningBlindSpotService.class));
        ShadowSettings.setCanDrawOverlays(true);
        // Overlay is allowed before the result returns. Then the activity must finish, the
        // foreground notification's tap intent must target MainActivity, and the heartbeat service
        // must be running.
        shadowOf(activity).receiveResult(overlayPage, Activity.RESULT_OK, null);
        car.pump();

        assertTrue(activity.isFinishing());
        TurningBlindSpotService service = car.service(TurningBlindSpotService.class);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertNotNull(car.service(HeartbeatService.class));
    }

    @Test
    public void overlayDeniedStillStartsTheService() {
        acceptAgreementBefore();
        ShadowSettings.setCanDrawOverlays(false);
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        car.pump();
        // Even a cancelled overlay page leads to the service starting. The camera is already
        // granted by the base setup, so the overlay page is the first system page.
        shadowOf(activity).receiveResult(car.systemPages.get(0), Activity.RESULT_CANCELED, null);
        car.pump();
        assertTrue(activity.isFinishing());
        assertNotNull(car.service(TurningBlindSpotService.class));
    }
}
