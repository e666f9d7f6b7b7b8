package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.FrameLayout;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PairingTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final AppConfig config = new SessionProvider().load();

    @Before
    public void keys() throws Exception {
        // The hidden keys are blank: stand-in names, the same name where one key is written and read.
        String[] keys = table(PairingManager.class, "strings");
        keys[3] = keys[11] = "code";
        keys[2] = keys[7] = keys[8] = "expiry";
        keys[1] = keys[10] = keys[12] = "paired";
        keys[13] = "off";
        keys[9] = "%x-%x";
        String[] types = table(ConnectionManager.class, "strings");
        for (int i = 0; i < types.length; i++) {
            types[i] = "s" + i;
        }
        debuggable(false);
    }

    @After
    public void blankKeys() throws Exception {
        Arrays.fill(table(PairingManager.class, "strings"), "");
        Arrays.fill(table(ConnectionManager.class, "strings"), "");
        Arrays.fill(table(CaptureHost.class, "keys"), "");
        debuggable(false);
    }

    static String[] table(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return (String[]) field.get(null);
    }

    private void debuggable(boolean debuggable) throws Exception {
        ApplicationInfo info = context.getApplicationInfo();
        info.flags = debuggable ? info.flags | ApplicationInfo.FLAG_DEBUGGABLE : info.flags & ~ApplicationInfo.FLAG_DEBUGGABLE;
        Field cache = AppInfo.class.getDeclaredField("isDebuggableCache");
        cache.setAccessible(true);
        cache.set(null, null);
    }

    private static ApptimizeOptions on() {
        return new ApptimizeOptions().setDevicePairingEnabled(true);
    }

    private PairingManager pairing(ApptimizeOptions options) {
        return new PairingManager(context, config, "app", "client", "token", new ApiClient(), options, new Properties());
    }

    private static JSONObject message(String type) throws Exception {
        return new JSONObject().put("s31", type);
    }

    @Test
    public void pairingFollowsOptionsDebuggableAndStoredFlags() throws Exception {
        assertFalse(pairing(new ApptimizeOptions()).isDevicePairingEnabled());
        assertFalse(pairing(on()).isActive());

        PreferenceStore.getInstance().putBoolean(context, "paired", true);
        PairingManager paired = pairing(on());
        assertTrue(paired.isActive());
        assertTrue(paired.awaitPairingResult());
        PreferenceStore.getInstance().putBoolean(context, "paired", false);

        debuggable(true);
        assertTrue(pairing(on()).isActive());
        assertFalse(pairing(on().setDeveloperModeDisabled(true)).isActive());
    }

    @Test
    public void sessionCodeLastsAnHourAndIsRenewedAfterIt() {
        assertNull(PairingManager.loadSessionCode(context));
        String code = PairingManager.generateSessionCode(context);
        assertEquals(code, PairingManager.loadSessionCode(context));
        long hour = PreferenceStore.getInstance().getDate(context, "expiry", null).getTime() - System.currentTimeMillis();
        assertTrue(hour > 3590_000 && hour <= 3600_000);

        PreferenceStore.getInstance().putDate(context, "expiry", new Date(System.currentTimeMillis() + 1000));
        assertEquals(code, PairingManager.refreshSessionCode(context));
        assertTrue(PreferenceStore.getInstance().getDate(context, "expiry", null).getTime() > System.currentTimeMillis() + 3590_000);

        PreferenceStore.getInstance().putDate(context, "expiry", new Date(System.currentTimeMillis() - 1000));
        assertNull(PairingManager.loadSessionCode(context));
        assertNull(PairingManager.refreshSessionCode(context));
        assertNotEquals(code, PairingManager.generateSessionCode(context));
    }

    @Test
    public void pairingRequestToTheServerStartsTheDashboardConnection() throws Exception {
        StubServer server = StubServer.start(0, null, null);
        try {
            server.setMetadata("{\"app\":1}");
            PairingManager.generateSessionCode(context);
            Apptimize.controller = null;
            Apptimize.setup(context, "token", on().setServerUrl(server.getUrl()));
            assertTrue(Apptimize.pairingManager.isActive());
            assertTrue(Apptimize.connectionManager.isConnected());

            server.setStatus(500);
            PreferenceStore.getInstance().putBoolean(context, "paired", false);
            assertFalse(pairing(on()).awaitPairingResult());
        } finally {
            ServerConfig.setServer(null);
            server.stop();
        }
    }

    @Test
    public void dashboardMessagesReachTheirHandlersAndSendsWaitForReady() throws Exception {
        Apptimize.controller = null;
        Apptimize.setup(context, "token", new ApptimizeOptions());
        int[] reloads = new int[1];
        ConnectionManager connection = new ConnectionManager("token", null, "app", "device", null, Apptimize.experimentManager,
                () -> reloads[0]++, Apptimize.config, false, true, false);
        List<String> commands = new ArrayList<>();
        connection.setCommandHandler((CommandHandler) Proxy.newProxyInstance(CommandHandler.class.getClassLoader(),
                new Class<?>[]{CommandHandler.class}, (proxy, method, args) -> commands.add(method.getName()) ? null : null));
        connection.start();
        Transport transport = connection.transport;
        assertTrue(transport.isConnected());

        transport.receive(message("s7"));
        transport.receive(message("s16"));
        transport.receive(message("s19"));
        assertEquals(1, reloads[0]);
        assertEquals(List.of("executeCommand", "loadState", "refresh"), commands);
        transport.receive(message("s13"));
        assertEquals("s59", transport.sent.get(0).getString("s61"));

        connection.sendStatus("hello");
        assertEquals(1, transport.sent.size());
        transport.receive(message("s37"));
        JSONObject status = transport.sent.get(1).getJSONObject("s44");
        assertEquals("s50", status.getString("s48"));
        assertEquals("hello", status.getString("s47"));

        transport.receive(message("unknown"));
        assertFalse(transport.isConnected());
        connection.setConnected(true);
        assertTrue(transport.isConnected());
        transport.receive(message("s11").put("s21", 8));
        assertFalse(transport.isConnected());
        connection.setConnected(true);
        assertFalse(transport.isConnected());
    }

    @Test
    public void capturesGiveTheRectangleThatChanged() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        View box = new View(activity);
        root.addView(box, new FrameLayout.LayoutParams(10, 10));
        box.setTranslationX(20);
        box.setTranslationY(30);
        box.setBackgroundColor(Color.RED);
        root.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(80, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 100, 80);
        activity.setContentView(root);
        CaptureHost host = new CaptureHost();

        CaptureState first = host.capture(root);
        assertTrue(first.visible);
        assertEquals(new Rect(0, 0, 100, 80), first.bounds);
        assertEquals(100, BitmapFactory.decodeByteArray(first.buffer.toByteArray(), 0, first.buffer.size()).getWidth());
        assertNull(host.capture(root).bounds);

        box.setBackgroundColor(Color.BLUE);
        CaptureState changed = host.capture(root);
        assertEquals(new Rect(20, 30, 30, 40), changed.bounds);
        assertEquals(10, BitmapFactory.decodeByteArray(changed.buffer.toByteArray(), 0, changed.buffer.size()).getHeight());

        root.layout(0, 0, 60, 80);
        assertEquals(new Rect(0, 0, 60, 80), host.capture(root).bounds);
    }

    @Test
    public void shownActivityGoesToTheDashboardWithItsFrame() throws Exception {
        String[] keys = table(CaptureHost.class, "keys");
        keys[0] = "png";
        keys[1] = "left";
        keys[2] = "top";
        keys[3] = "scale";
        PreferenceStore.getInstance().putBoolean(context, "paired", true);
        Apptimize.controller = null;
        Apptimize.setup(context, "token", on());
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
        Activity activity = controller.get();
        activity.setContentView(new FrameLayout(activity));
        controller.start().resume().visible();
        shadowOf(Looper.getMainLooper()).idle();

        Apptimize.dispatcher.runNow(new ShowActivityTask(Apptimize.viewTracker.sessionManager, activity));
        Transport transport = Apptimize.connectionManager.transport;
        transport.receive(message("s37"));
        JSONObject frame = transport.sent.get(transport.sent.size() - 1).getJSONObject("s44");
        byte[] png = Base64.decode(frame.getString("png"), Base64.DEFAULT);
        Bitmap bitmap = BitmapFactory.decodeByteArray(png, 0, png.length);
        View decor = activity.getWindow().getDecorView();
        assertEquals(decor.getWidth(), bitmap.getWidth());
        assertEquals(decor.getHeight(), bitmap.getHeight());
        assertEquals(0, frame.getInt("left"));
        assertEquals(1.0, frame.getDouble("scale"), 0);
    }
}
