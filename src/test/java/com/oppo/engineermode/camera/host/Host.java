package com.oppo.engineermode.camera.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;
import com.oppo.engineermode.camera.device.Device;
import com.oppo.engineermode.camera.session.Camera2Characteristics;
import com.oppo.engineermode.camera.session.CaptureKeys;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

/**
 * Plays the phone around the app: the activity manager (activities the app starts are created and
 * resumed, results go back to their starter), the tester (taps, text, dialogs, permission answers)
 * and outside callers. The start (AppHost) and the tests drive the app through it. Creating a
 * Host installs the phone's cameras and media store (Device).
 */
public class Host {
    /** A live activity and who waits for its result. */
    private static final class Entry {
        final ActivityController<? extends Activity> controller;
        final Activity caller;
        final int requestCode;

        Entry(ActivityController<? extends Activity> controller, Activity caller, int requestCode) {
            this.controller = controller;
            this.caller = caller;
            this.requestCode = requestCode;
        }
    }

    /** Vendor camera types of logical cameras, which the app does not count as sensors. */
    private static final Set<Integer> LOGICAL = Set.of(8, 10, 11, 12, 15, 16);
    private static final int UNKNOWN_TYPE = 99;
    /** The physical cameras that cameras() set aside, by id, with their vendor type. */
    private static final Map<Integer, int[]> aside = new HashMap<>();

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Entry> stack = new ArrayList<>();
    /** Intents the app sent that no activity of the app answers. */
    public final List<Intent> outside = new ArrayList<>();
    /** Activities that finished, with their result. */
    public final List<String> finished = new ArrayList<>();
    private final PrintStream out;
    private Activity anyActivity;

    public Host(PrintStream out) {
        this.out = out;
        Device.install(app);
        Services.install();
    }

    /** Starts an activity as another app would: by action or by class name. */
    public Activity start(String target, Bundle extras) {
        Intent intent = new Intent();
        if (target.contains(".") && isAppClass(target)) {
            intent.setClassName(app, target);
        } else {
            intent.setAction(target);
        }
        intent.putExtras(extras);
        launch(intent, null, -1);
        settle();
        return top();
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
    }

    /** Lets the app and the device run until nothing more is pending. */
    public void settle() {
        for (int round = 0; round < 50; round++) {
            // Work hops between the main thread and the app's own threads (camera callbacks,
            // saving files): a few passes let each hand on to the next.
            for (int pass = 0; pass < 3; pass++) {
                shadowOf(Looper.getMainLooper()).idle();
                for (Looper looper : ShadowLooper.getAllLoopers()) {
                    if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                        drain(looper);
                    }
                }
                drain(AsyncTask.SERIAL_EXECUTOR);
            }
            boolean changed = false;
            ShadowActivity.IntentForResult started;
            while ((started = nextStarted()) != null) {
                Activity caller = started.requestCode >= 0 ? top() : null;
                launch(started.intent, caller, started.requestCode);
                changed = true;
            }
            for (int i = stack.size() - 1; i >= 0; i--) {
                Entry entry = stack.get(i);
                Activity activity = entry.controller.get();
                if (activity.isFinishing() || activity.isDestroyed()) {
                    stack.remove(i);
                    ShadowActivity shadow = shadowOf(activity);
                    // The result goes back as it stood at finish(); a later setResult (in onPause,
                    // say) no longer reaches the starter, as on the phone.
                    int resultCode = shadow.getResultCode();
                    Intent resultData = shadow.getResultIntent();
                    finished.add(activity.getClass().getSimpleName() + " result " + shadow.getResultCode()
                            + describe(shadow.getResultIntent()));
                    if (!activity.isDestroyed()) {
                        entry.controller.pause().stop().destroy();
                    }
                    if (entry.caller != null && !entry.caller.isDestroyed()) {
                        shadowOf(entry.caller).callOnActivityResult(entry.requestCode,
                                resultCode, resultData);
                    }
                    if (i == stack.size() && !stack.isEmpty()) {
                        stack.get(stack.size() - 1).controller.resume();
                    }
                    changed = true;
                }
            }
            if (!changed) {
                return;
            }
        }
    }

    /**
     * Waits until a thread of the app has run what is due on it; one that waits for the main
     * thread itself is given up on after a while, so nothing hangs.
     */
    private static void drain(Looper looper) {
        CountDownLatch done = new CountDownLatch(1);
        if (new Handler(looper).post(done::countDown)) {
            try {
                done.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Waits until the app's serial background tasks (a calibration, say) have run. */
    private static void drain(Executor executor) {
        CountDownLatch done = new CountDownLatch(1);
        executor.execute(done::countDown);
        try {
            done.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Every start of the app, from an activity, a service or the application, in one record. */
    private ShadowActivity.IntentForResult nextStarted() {
        // Before any activity, a start from a service (the MMI server's launch) is the app's record.
        return anyActivity == null ? shadowOf(app).getNextStartedActivityForResult()
                : shadowOf(anyActivity).getNextStartedActivityForResult();
    }

    private void launch(Intent intent, Activity caller, int requestCode) {
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
            out.println("asks for permissions: " + java.util.Arrays.toString(
                    intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)));
            return;
        }
        ActivityInfo info = resolve(intent);
        if (info == null) {
            outside.add(intent);
            out.println("sent outside the app: " + intent + describe(intent));
            if (caller != null) {
                shadowOf(caller).callOnActivityResult(requestCode, Activity.RESULT_CANCELED, null);
            }
            return;
        }
        Class<? extends Activity> cls;
        try {
            cls = Class.forName(info.name).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        Intent target = new Intent(intent).setComponent(new ComponentName(app, info.name));
        Activity previous = top();
        Entry running = null;
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0) {
            for (Entry entry : stack) {
                running = entry.controller.get().getClass() == cls ? entry : running;
            }
        }
        if (running != null && running.controller.get() == previous) {
            return;
        }
        if (previous != null && !previous.isFinishing()) {
            stack.get(stack.size() - 1).controller.pause();
        }
        if (running != null) {
            // FLAG_ACTIVITY_REORDER_TO_FRONT: the running instance comes back instead of a new one.
            out.println("brought to front " + cls.getSimpleName());
            stack.remove(running);
            stack.add(running);
            running.controller.newIntent(target).resume();
            return;
        }
        out.println("started " + cls.getSimpleName() + describe(target));
        stack.add(new Entry(Robolectric.buildActivity(cls, target), caller, requestCode));
        anyActivity = stack.get(stack.size() - 1).controller.get();
        stack.get(stack.size() - 1).controller.setup();
    }

    private ActivityInfo resolve(Intent intent) {
        if (intent.getComponent() != null) {
            if (!app.getPackageName().equals(intent.getComponent().getPackageName())) {
                return null;
            }
            try {
                return app.getPackageManager().getActivityInfo(intent.getComponent(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                return null;
            }
        }
        ResolveInfo resolveInfo = app.getPackageManager().resolveActivity(intent, 0);
        return resolveInfo == null || resolveInfo.activityInfo == null
                || !app.getPackageName().equals(resolveInfo.activityInfo.packageName) ? null : resolveInfo.activityInfo;
    }

    private boolean isAppClass(String name) {
        try {
            Class.forName(name);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /** Answers the latest permission request of the top activity, as the user would. */
    public void answerPermissions(boolean grant, boolean dontAskAgain) {
        Activity activity = top();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null) {
            throw new IllegalStateException("no permission request is showing");
        }
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            String permission = request.requestedPermissions[i];
            if (grant) {
                shadowOf(app).grantPermissions(permission);
            } else {
                shadowOf(app).denyPermissions(permission);
                shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission, !dontAskAgain);
            }
            results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        settle();
        // Coming back from the system's permission prompt resumes the activity.
        if (top() == activity && !activity.isFinishing()) {
            stack.get(stack.size() - 1).controller.pause().resume();
            settle();
        }
    }

    /** The dialog on top, if one is showing. */
    public Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Presses the dialog button with this text. */
    public void dialog(String text) {
        Dialog dialog = dialog();
        if (dialog == null) {
            throw new IllegalStateException("no dialog is showing");
        }
        if (dialog instanceof AlertDialog) {
            for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE,
                    AlertDialog.BUTTON_NEUTRAL}) {
                Button button = ((AlertDialog) dialog).getButton(which);
                if (button != null && text.contentEquals(button.getText())) {
                    button.performClick();
                    settle();
                    return;
                }
            }
        }
        View view = find(dialog.getWindow().getDecorView(), text);
        if (view == null) {
            throw new IllegalStateException("no button " + text);
        }
        view.performClick();
        settle();
    }

    /** The first view under this one that shows this text, or that is a text field for null. */
    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (text == null ? view instanceof EditText
                : view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The view of the top activity with this id name. */
    public View view(String idName) {
        Activity activity = top();
        View view = byId(activity.getWindow().getDecorView(), idName);
        if (view == null) {
            throw new IllegalStateException("no view " + idName + " on " + activity.getClass().getSimpleName());
        }
        return view;
    }

    private View byId(View root, String idName) {
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        return id == 0 ? null : root.findViewById(id);
    }

    /**
     * Taps the view of the top activity with this id name; where none has it, the view showing this
     * text (a button, a list or preference row) on a window the app added (an overlay), the dialog
     * on top or else the top screen. A disabled view takes no tap, as under a finger.
     */
    public void tap(String name) {
        Activity activity = top();
        View view = activity == null ? null : byId(activity.getWindow().getDecorView(), name);
        if (view == null) {
            List<View> windows = new ArrayList<>();
            for (View window : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
                if (!window.getClass().getName().endsWith("DecorView")) {
                    windows.add(window);
                }
            }
            if (dialog() != null || activity != null) {
                windows.add(dialog() != null ? dialog().getWindow().getDecorView() : activity.getWindow().getDecorView());
            }
            for (int i = 0; i < windows.size() && view == null; i++) {
                view = find(windows.get(i), name);
            }
            if (view == null) {
                throw new IllegalStateException("no view " + name);
            }
            // A text is tapped where it is clickable: itself, a row of a list, or a view around it.
            while (!view.isClickable() && view.getParent() instanceof View && !(view.getParent() instanceof AdapterView)) {
                view = (View) view.getParent();
            }
            if (!view.isClickable() && view.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) view.getParent();
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
                settle();
                return;
            }
        }
        if (!view.isEnabled()) {
            out.println(name + " is disabled: the tap is not taken");
            return;
        }
        view.performClick();
        settle();
    }

    /** Types into the field with this id name of the dialog on top or the top screen; "-": the dialog's first text field. */
    public void type(String idName, String text) {
        Dialog dialog = dialog();
        View field = dialog == null ? null : idName.equals("-") ? find(dialog.getWindow().getDecorView(), null)
                : byId(dialog.getWindow().getDecorView(), idName);
        ((TextView) (field != null ? field : view(idName))).setText(text);
        settle();
    }

    /** Presses the item with this title in the options menu of the top screen. */
    public void menu(String title) {
        Activity activity = top();
        MenuBuilder menu = new MenuBuilder(activity);
        menu.setCallback(new MenuBuilder.Callback() {
            @Override
            public boolean onMenuItemSelected(MenuBuilder builder, MenuItem item) {
                return activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
            }

            @Override
            public void onMenuModeChange(MenuBuilder builder) {
            }
        });
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        List<CharSequence> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible() && title.contentEquals(menu.getItem(i).getTitle())) {
                menu.performItemAction(menu.getItem(i), 0);
                settle();
                return;
            }
            titles.add(menu.getItem(i).getTitle());
        }
        throw new IllegalStateException("no menu item " + title + " on " + activity.getClass().getSimpleName() + ": " + titles);
    }

    /** A finger down and up at this point of the top screen (pixels from its top left). */
    public void touch(float x, float y) {
        long down = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
            top().dispatchTouchEvent(event);
            event.recycle();
        }
        settle();
    }

    public void back() {
        Dialog dialog = dialog();
        if (dialog != null) {
            dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        } else if (top() != null) {
            top().onBackPressed();
        }
        settle();
    }

    /**
     * From now on the phone has just the physical cameras of these vendor types (all of them for
     * null): the others report a type the app does not know, and the app reads its camera table
     * again, as after a restart.
     */
    public static void cameras(Collection<Integer> types) throws CameraAccessException {
        CameraManager manager = RuntimeEnvironment.getApplication().getSystemService(CameraManager.class);
        for (String id : manager.getCameraIdList()) {
            int key = Integer.parseInt(id);
            int[] type = manager.getCameraCharacteristics(id).get(CaptureKeys.cameraTypeKey);
            int[] own = type[0] == UNKNOWN_TYPE && aside.containsKey(key) ? aside.remove(key) : type;
            if (!LOGICAL.contains(own[0]) && types != null && !types.contains(own[0])) {
                aside.put(key, own);
                Device.setCharacteristic(key, CaptureKeys.cameraTypeKey, new int[] {UNKNOWN_TYPE});
            } else if (own != type) {
                Device.setCharacteristic(key, CaptureKeys.cameraTypeKey, own);
            }
        }
        Camera2Characteristics.clear();
        Camera2Characteristics.initialize(RuntimeEnvironment.getApplication());
    }

    /** The vendor types of the phone's physical cameras, in the order of their ids, those set aside too. */
    public static List<Integer> physicalTypes() throws CameraAccessException {
        CameraManager manager = RuntimeEnvironment.getApplication().getSystemService(CameraManager.class);
        List<Integer> types = new ArrayList<>();
        for (String id : manager.getCameraIdList()) {
            int type = manager.getCameraCharacteristics(id).get(CaptureKeys.cameraTypeKey)[0];
            int[] own = type == UNKNOWN_TYPE ? aside.get(Integer.parseInt(id)) : null;
            type = own != null ? own[0] : type;
            if (!LOGICAL.contains(type)) {
                types.add(type);
            }
        }
        return types;
    }

    /** Lets the app and the device run for this long. */
    public void waitFor(double seconds) {
        long end = SystemClock.uptimeMillis() + (long) (seconds * 1000);
        while (SystemClock.uptimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            settle();
        }
    }

    /** The top screen: its texts, dialog and toast, and what has finished. */
    public String show() {
        StringBuilder sb = new StringBuilder();
        Activity activity = top();
        sb.append("screen: ").append(activity == null ? "none" : activity.getClass().getSimpleName()).append('\n');
        if (activity != null && activity.getWindow() != null) {
            texts(activity.getWindow().getDecorView(), sb);
        }
        Dialog dialog = dialog();
        if (dialog != null) {
            sb.append("dialog:");
            if (dialog instanceof AlertDialog) {
                sb.append(' ').append(shadowOf((AlertDialog) dialog).getTitle())
                        .append(" | ").append(shadowOf((AlertDialog) dialog).getMessage());
            }
            sb.append('\n');
            texts(dialog.getWindow().getDecorView(), sb);
        }
        if (ShadowToast.getLatestToast() != null) {
            sb.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        for (String line : finished) {
            sb.append("finished: ").append(line).append('\n');
        }
        for (Intent intent : outside) {
            sb.append("outside: ").append(intent).append(describe(intent)).append('\n');
        }
        return sb.toString();
    }

    private static void texts(View view, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) + ": " : "";
            sb.append("  ").append(id).append(((TextView) view).getText()).append('\n');
        }
        // An image of the app shown from a resource (a pass or fail icon, say) is named in brackets.
        int image = view instanceof android.widget.ImageView && ((android.widget.ImageView) view).getDrawable() != null
                ? shadowOf(((android.widget.ImageView) view).getDrawable()).getCreatedFromResId() : 0;
        if (image > 0 && view.getContext().getPackageName().equals(view.getResources().getResourcePackageName(image))) {
            String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) + ": " : "";
            sb.append("  ").append(id).append('[').append(view.getResources().getResourceEntryName(image)).append("]\n");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), sb);
            }
        }
    }

    public static String describe(Intent intent) {
        if (intent == null || intent.getExtras() == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(" {");
        Bundle extras = intent.getExtras();
        for (String key : new java.util.TreeSet<>(extras.keySet())) {
            Object value = extras.get(key);
            sb.append(' ').append(key).append('=').append(value instanceof Object[]
                    ? java.util.Arrays.toString((Object[]) value) : value);
        }
        return sb.append(" }").toString();
    }

    /** Reads name=value pairs: whole numbers become ints, true/false booleans, the rest strings. */
    public static Bundle extras(List<String> pairs) {
        Bundle bundle = new Bundle();
        for (String pair : pairs) {
            int eq = pair.indexOf('=');
            String key = pair.substring(0, eq);
            String value = pair.substring(eq + 1);
            if (value.matches("-?\\d+")) {
                bundle.putInt(key, Integer.parseInt(value));
            } else if (value.equals("true") || value.equals("false")) {
                bundle.putBoolean(key, Boolean.parseBoolean(value));
            } else {
                bundle.putString(key, value);
            }
        }
        return bundle;
    }
}
