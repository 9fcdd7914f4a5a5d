package com.evrefen.maozhidao;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.WindowInsetsController;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class JSBridgeHandlerTest extends AppTestBase {

    @Test
    public void checkPermissionAnswersWhetherGranted() {
        // Fine location is not granted yet, so a location check answers with the value false.
        navigate("mzd://checkPermission?callback=perm_1&type=location");
        assertEquals(answer("perm_1", true, "false"), lastScript());
        shadowOf(activity.getApplication()).grantPermissions(ACCESS_FINE_LOCATION);
        // With no type parameter, the answer still follows the fine location grant made just above
        // and goes from false to true.
        navigate("mzd://checkPermission?callback=perm_2");
        assertEquals(answer("perm_2", true, "true"), lastScript());
        // A storage check stays false here, because only fine location has been granted.
        navigate("mzd://checkPermission?callback=perm_3&type=storage");
        assertEquals(answer("perm_3", true, "false"), lastScript());
    }

    @Test
    public void isGpsEnabledAnswersLocationServiceState() {
        LocationManager locationManager = activity.getSystemService(LocationManager.class);
        // With both providers off the answer is false; turning on only the network provider flips
        // it to true while GPS stays off, so either provider is enough.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        navigate("mzd://isGpsEnabled?callback=gps_1");
        assertEquals(answer("gps_1", true, "false"), lastScript());
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        navigate("mzd://isGpsEnabled?callback=gps_2");
        assertEquals(answer("gps_2", true, "true"), lastScript());
    }

    @Test
    public void openSettingsOpensAppDetails() {
        navigate("mzd://openSettings");
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings intent carries a package: URI naming the app's own package.
        assertEquals("package:com.evrefen.maozhidao", settings.getDataString());
    }

    @Test
    public void setStatusBarStyleDarkClearsLightStatusBar() {
        WindowInsetsController controller = activity.getWindow().getInsetsController();
        int light = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS;
        // Precondition: the window starts with light status bar appearance set, otherwise the
        // clear check below would pass without the command doing anything.
        assertNotEquals(0, controller.getSystemBarsAppearance() & light);
        navigate("mzd://setStatusBarStyle?dark=1");
        assertEquals(0, controller.getSystemBarsAppearance() & light);
    }

    @Test
    public void fileChooserHandsChosenImageOrCancelToPage() {
        WebChromeClient chrome = shadowWebView.getWebChromeClient();
        List<Uri[]> received = new ArrayList<>();
        ValueCallback<Uri[]> pageCallback = received::add;
        // Params for a single-image pick; createIntent returns null, and the asserted picker
        // intent is an ACTION_PICK on the external images collection.
        WebChromeClient.FileChooserParams oneImage = new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        };

        chrome.onShowFileChooser(webView, pageCallback, oneImage);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, picker.intent.getData());
        Uri photo = Uri.parse("content://media/external/images/media/7");
        // An OK result whose data is a URI reaches the page callback as a one-element array.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(photo));
        assertArrayEquals(new Uri[]{photo}, received.get(0));

        // A second chooser opens after the first was answered; cancelling it delivers null, and a
        // list size of two shows one answer per chooser.
        chrome.onShowFileChooser(webView, pageCallback, oneImage);
        picker = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        assertEquals(2, received.size());
        assertNull(received.get(1));
    }
}
