/*
 * Drives Robolectric activities through a test as a user would and records what each one shows.
 * Every activity opened by walk, open or awaitStart goes through show, which collects the visible
 * texts depth-first, appends a Screen to this walker's list, prints them and draws the window into
 * a numbered PNG. Each controller also goes into the static OPEN list, which closeAll empties by
 * destroying them. Taps and typing run the main looper afterwards, so posted work happens before
 * the next step. until is the common wait: it advances the looper in 100 ms steps while real time
 * passes, so answers arriving on other threads get handled. Started activities and services do not
 * run by themselves; walk, awaitStart and runStarted take intents off Robolectric's started queues
 * and build them, dropping the ones that don't match.
 */
package com.elvania.crm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Follows the activities the app starts, as Android would: each screen is created and shown, its
 * main looper run for a few seconds, and the next started activity (if any) is opened in turn.
 * Each screen's activity and visible texts are printed and its PNG is saved under target/screens/.
 */
public class ScreenWalker {

    /** One screen that was shown: the activity and the texts on it. */
    public static class Screen {
        public final Activity activity;
        /**
         * Collected once, when show ran, in depth-first order; they are not refreshed when the
         * activity changes later, so texts(activity) gives the current state.
         */
        public final List<String> texts;

        Screen(Activity activity, List<String> texts) {
            this.activity = activity;
            this.texts = texts;
        }
    }

    /** Every activity opened and not yet closed, across walkers (their subscriptions outlive a test). */
    private static final List<ActivityController<? extends Activity>> OPEN = new ArrayList<>();

    /**
     * Every screen shown through this walker, in order; its size numbers the PNG files and is what
     * walk's limit counts against.
     */
    private final List<Screen> screens = new ArrayList<>();

    /** Destroys every activity still open, as Android does when the task ends, so none hears the next test. */
    public static void closeAll() {
        // Runs from the last opened to the first, so the most recent activity goes first, each one
        // through pause, stop and destroy in lifecycle order.
        for (int i = OPEN.size() - 1; i >= 0; i--) {
            try {
                OPEN.get(i).pause().stop().destroy();
            } catch (RuntimeException e) {
                // an activity already finished or torn down by the app itself
            }
        }
        // Emptied even when a destroy threw, so no controller is tried again by a later call.
        OPEN.clear();
    }
    /**
     * Relative to the working directory the tests run in; save creates it on first use.
     */
    private final File folder = new File("target/screens");

    public List<Screen> screens() {
        return screens;
    }

    /** Opens the activity of the intent, then each one it starts, until a screen waits for the user. */
    public Screen walk(Intent intent, int most) {
        Screen last = null;
        // The limit is relative to the screens already shown: with 3 shown and most 5, the loop
        // stops at 8, so this call opens at most five activities. Returns null when the first
        // intent is null or most is 0.
        int limit = screens.size() + most;
        while (intent != null && screens.size() < limit) {
            Class<? extends Activity> type = activityClass(intent);
            // setup runs create, start, resume and the rest of the launch lifecycle, so the
            // activity is on screen before the looper runs.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            OPEN.add(controller);
            Activity activity = controller.get();
            // Five seconds of looper time let delayed work posted during the launch run, so an
            // activity that starts its successor after a delay has done so by now.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            last = show(activity);
            // Takes the oldest activity this one started. Intents without a component are skipped,
            // since activityClass cannot load them, and a null ends the walk on the current
            // screen.
            intent = shadowOf(activity).getNextStartedActivity();
            while (intent != null && intent.getComponent() == null) {
                intent = shadowOf(activity).getNextStartedActivity();
            }
        }
        return last;
    }

    /** Shows each page of the activity's pager in turn, as a user swiping through them. */
    public void pages(Activity activity, int pagerId) {
        android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) activity.findViewById(pagerId);
        // Starts at page 1. Page 0 is left out, as a pager shows it on opening and callers such as
        // preLogin have already shown it through walk.
        for (int page = 1; page < pager.getAdapter().getCount(); page++) {
            // false turns off smooth scrolling, so the page switches at once without frames having
            // to be drawn.
            pager.setCurrentItem(page, false);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            show(activity);
        }
    }

    /** Taps the view, as a user would, and follows the activity it starts. */
    public Screen press(Activity activity, int viewId, int most) {
        View view = activity.findViewById(viewId);
        // The click's return value is not checked here, unlike in tap; the second of looper time
        // below lets the click's posted work start the next activity.
        view.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A null intent, when the tap started nothing, makes walk return null.
        return walk(shadowOf(activity).getNextStartedActivity(), most);
    }

    /**
     * Lets the app bind to its own local services as Android would: each service is created and its
     * binder handed to whoever binds to it.
     */
    @SafeVarargs
    public static void bindable(Class<? extends android.app.Service>... types) {
        android.app.Application application = org.robolectric.RuntimeEnvironment.getApplication();
        for (Class<? extends android.app.Service> type : types) {
            Intent intent = new Intent(application, type);
            // Each service is built and created once, and that one binder is handed to every later
            // bindService for the component. These services are not put in OPEN, so closeAll does
            // not destroy them.
            android.app.Service service = Robolectric.buildService(type, intent).create().get();
            shadowOf(application).setComponentNameAndServiceForBindService(
                    new android.content.ComponentName(application, type), service.onBind(intent));
        }
    }

    /** Opens the activity of the intent as Android would, and shows it. */
    public Screen open(Intent intent) {
        return open(intent, null);
    }

    /** Opens the activity the caller started for a result (it is then the activity's calling activity). */
    public Screen open(Intent intent, Activity caller) {
        // Built without setup so the calling activity can be set first; onCreate then already sees
        // it through getCallingActivity.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass(intent), intent);
        if (caller != null) {
            shadowOf(controller.get()).setCallingActivity(caller.getComponentName());
        }
        Activity activity = controller.setup().get();
        OPEN.add(controller);
        // Half a second of looper time, less than walk's five, since no next activity is followed
        // here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return show(activity);
    }

    /** Types the text into the field, as a user would (the field's watchers see each change). */
    public void type(Activity activity, int fieldId, String text) {
        type(activity.getWindow().getDecorView(), fieldId, text);
    }

    /** Types the text into the field found under the view (e.g. a fragment's view). */
    public void type(View root, int fieldId, String text) {
        android.widget.EditText field = (android.widget.EditText) root.findViewById(fieldId);
        // Focus comes first, so focus listeners on this field or the one before it react before
        // the text arrives; setText then fires the field's watchers once with the whole text.
        field.requestFocus();
        field.setText(text);
        // idle runs only what is due now, without moving the clock; delayed posts stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the view, and lets the main looper run what the tap posted. */
    public void tap(Activity activity, int viewId) {
        tap(activity.getWindow().getDecorView(), viewId);
    }

    /** Taps the view found under the root (e.g. a fragment's view). */
    public void tap(View root, int viewId) {
        View view = root.findViewById(viewId);
        // performClick returns false when no click listener is set, so a tap on a view nothing
        // listens to fails the test at once. An id not found under the root gives a null view and
        // throws before this.
        if (!view.performClick()) {
            throw new IllegalStateException("nothing listens to " + root.getResources().getResourceEntryName(viewId));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the visible view showing the text (or the clickable view holding it), as a user would. */
    public void tapText(View root, String text) {
        View view = find(root, text);
        if (view == null) {
            throw new AssertionError("no \"" + text + "\" shown");
        }
        // Climbs from the matched text to the nearest clickable ancestor, e.g. a row layout
        // holding the listener. It stops at the top view, whose parent is not a View, and clicks
        // that one even if it is not clickable.
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static View find(View view, String text) {
        // A view not shown hides its whole subtree, so the search does not descend into it. The
        // match is on the trimmed text only, not on the hint that collect falls back to, and the
        // first match in depth-first order wins.
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && text.equals(String.valueOf(((TextView) view).getText()).trim())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the button showing the text in the dialog shown last. */
    public void tapInDialog(String text) {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // A last dialog that has been dismissed counts as none.
        if (dialog == null || !dialog.isShowing()) {
            throw new AssertionError("no dialog shows");
        }
        tapText(dialog.getWindow().getDecorView(), text);
    }

    /** Taps the row of the list that shows the text, as a user picks an item. */
    public void tapItem(android.widget.AdapterView<?> list, String text) {
        // Only the rows the list has laid out are searched, so an item scrolled out of view is not
        // found.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (find(row, text) != null) {
                // Child indexes count from the first visible row: with first visible position 4
                // and the match at child 2, position 6 is clicked with that position's id.
                int position = list.getFirstVisiblePosition() + i;
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no row shows \"" + text + "\"");
    }

    /** Picks the item of the menu's list (e.g. an add pop-up's) and opens the activity of the type it starts. */
    public Activity openMenuItem(android.widget.AdapterView<?> menu, String item, Class<? extends Activity> type, Activity caller) {
        tapItem(menu, item);
        // Waits ten seconds for the start; caller, when given, becomes the opened activity's
        // calling activity.
        return awaitStart(type, 10, caller).activity;
    }

    /**
     * Runs the services of the type the app started (Android would run them on their own); the
     * other started services are passed over.
     */
    public static void runStarted(Class<? extends android.app.IntentService> type) {
        android.app.Application application = org.robolectric.RuntimeEnvironment.getApplication();
        Intent intent;
        // Drains the whole started-service queue. Intents of other types are taken off and
        // dropped, and each matching intent runs in a new service instance through create and
        // handleIntent, on this thread.
        while ((intent = shadowOf(application).getNextStartedService()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) {
                Robolectric.buildIntentService(type, intent).create().handleIntent();
            }
        }
    }

    /** The view of the activity's fragment of the type (the login pages share their field ids). */
    public static View fragmentView(Activity activity, Class<?> type) {
        // Only the support fragment manager is searched, so the activity must be a
        // FragmentActivity. The first fragment of the type wins, and its view is null if it has
        // not made one yet.
        for (android.support.v4.app.Fragment fragment
                : ((android.support.v4.app.FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment.getView();
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " in " + activity.getClass().getSimpleName());
    }

    /** The texts of the dialog shown last, or an empty list. */
    public static List<String> dialogTexts() {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        List<String> texts = new ArrayList<>();
        if (dialog != null && dialog.isShowing()) {
            collect(dialog.getWindow().getDecorView(), texts);
        }
        return texts;
    }

    /**
     * Waits (at most the seconds given) until the condition holds, running the main looper meanwhile
     * so the answers of the server, which come back on other threads, reach the screens.
     */
    public boolean until(java.util.function.BooleanSupplier condition, int seconds) {
        // The deadline is in real time, not looper time. Each round moves the looper clock 100 ms,
        // tests the condition, then sleeps 20 ms so other threads can post their results. That
        // allows up to 50 rounds, so up to 5 s of looper time, per real second.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        // One last test after the deadline, so a condition that became true during the final sleep
        // still counts.
        return condition.getAsBoolean();
    }

    /** Waits (at most the seconds given) until the activity's window shows the text. */
    public boolean awaitText(Activity activity, String text, int seconds) {
        // Matches a whole trimmed text, or the hint of an empty field, as collect gathers them; a
        // substring does not match.
        return until(() -> texts(activity).contains(text), seconds);
    }

    /** Taps the row showing the text in the list under the root, and opens the activity of the type it starts. */
    public Activity openRow(View rows, String text, Class<? extends Activity> type, Activity caller) {
        tapText(rows, text);
        return awaitStart(type, 10, caller).activity;
    }

    /** Hands the finished screen's result to the screen that started it, as the system does. */
    public static void returnResult(Activity finished, Activity caller) {
        // The finished activity's own intent goes in as the request intent, together with the
        // result code and data it set through setResult.
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
    }

    /**
     * Waits (at most the seconds given) until the app starts an activity of the type, then opens
     * and shows it; activities of other types started meanwhile are passed over.
     */
    public Screen awaitStart(final Class<? extends Activity> type, int seconds) {
        return awaitStart(type, seconds, null);
    }

    /** As {@link #awaitStart(Class, int)}, for an activity the caller started for a result. */
    public Screen awaitStart(final Class<? extends Activity> type, int seconds, Activity caller) {
        // A one-element array holds the match because the lambda can capture only effectively
        // final locals.
        final Intent[] found = new Intent[1];
        final android.app.Application application = org.robolectric.RuntimeEnvironment.getApplication();
        until(() -> {
            Intent intent;
            // Started activities are taken from the application's queue. Those of other types are
            // dropped for good; after a match, the rest stay queued for later calls.
            while ((intent = shadowOf(application).getNextStartedActivity()) != null) {
                if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) {
                    found[0] = intent;
                    return true;
                }
            }
            return false;
        }, seconds);
        // until's result is not used here: found stays null only when the deadline passed without
        // a match.
        if (found[0] == null) {
            throw new AssertionError("the app started no " + type.getSimpleName() + " within " + seconds + " s");
        }
        return open(found[0], caller);
    }

    /** The visible texts of the activity's window now. */
    public static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    /** The visible texts under the view. */
    public static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    /** Prints the screen's activity and texts and saves its picture. */
    public Screen show(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collect(decor, texts);
        Screen screen = new Screen(activity, texts);
        screens.add(screen);
        // The number is the count after adding, so the first screen is 01 and a third one showing
        // SettingActivity is saved as 03-SettingActivity. A repeat of an activity gets a new
        // number, but a new walker starts again at 01 and overwrites earlier files.
        String name = String.format("%02d-%s", screens.size(), activity.getClass().getSimpleName());
        System.out.println("screen " + name + ": " + activity.getClass().getName());
        for (String text : texts) {
            System.out.println("    " + text);
        }
        save(decor, new File(folder, name + ".png"));
        return screen;
    }

    private static void collect(View view, List<String> texts) {
        // getGlobalVisibleRect is false for a view with no part on screen, such as a pager page
        // beside the current one, which isShown alone can still report as shown.
        if (!view.isShown() || !view.getGlobalVisibleRect(new android.graphics.Rect())) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text == null || text.length() == 0) {
                // An empty field shows its hint, so the hint is taken instead; blank results are
                // left out and the rest are trimmed.
                text = ((TextView) view).getHint();
            }
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    private static void save(View view, File file) {
        // A view not yet laid out (width 0) is measured and laid out at 720 by 1280 so there is
        // something to draw; a laid-out view is drawn at its own size.
        int width = view.getWidth() > 0 ? view.getWidth() : 720;
        int height = view.getHeight() > 0 ? view.getHeight() : 1280;
        if (view.getWidth() == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, width, height);
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // Creates target/screens if needed; a write failure ends the test as an
        // IllegalStateException.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            // The intent must name a component, or the null from getComponent throws here; walk
            // and awaitStart skip intents without one.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The first list in the view tree (e.g. a pop-up menu's, a dialog's). */
    public static android.widget.ListView listIn(View view) {
        // Depth-first with the root tested first; unlike the text search, visibility is not
        // checked.
        if (view instanceof android.widget.ListView) {
            return (android.widget.ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                android.widget.ListView found = listIn(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Waits until the condition holds, drawing the screen's frames meanwhile (a drawer or a pager slides as frames are drawn). */
    public boolean drawnUntil(Activity activity, java.util.function.BooleanSupplier condition) {
        // The canvas is made once and reused in every round. Drawing the decor runs each view's
        // draw, which advances scrolling and sliding that move only while frames are drawn; the
        // wait is capped at ten seconds.
        Canvas canvas = new Canvas(Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888));
        return until(() -> {
            activity.getWindow().getDecorView().draw(canvas);
            return condition.getAsBoolean();
        }, 10);
    }

    /** The first view of the type in the view tree. */
    public static <T extends View> T find(View view, Class<T> type) {
        // Same depth-first search as listIn, for any type; a subclass of the type also matches.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
