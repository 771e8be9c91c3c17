/*
 * Steps that drive screens as a user would under Robolectric: tapping FAB buttons and drawer
 * entries, filling and saving forms, and reading or tapping list rows. Robolectric does not pass a
 * started activity's intent or its result on by itself. So each step reads the started intent from
 * the shadow and returns results with receiveResult. rows lays the list out at a fixed size before
 * reading it, and tapRow depends on that layout to place its touch.
 */
package com.obnotec.controller.activities;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.material.navigation.NavigationView;
import com.obnotec.R;
import com.obnotec.testing.AppState;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** Steps the screen and form tests share. */
final class AdminTesting {
    private AdminTesting() {
    }

    /** Taps the screen's FAB menu button with that label and returns the form it starts. */
    static Intent tapFab(Activity screen, int labelRes) {
        FloatingActionMenu menu = screen.findViewById(R.id.fab_button);
        String label = screen.getString(labelRes);
        for (int i = 0; i < menu.getChildCount(); i++) {
            View child = menu.getChildAt(i);
            if (child instanceof FloatingActionButton && label.equals(((FloatingActionButton) child).getLabelText())) {
                child.performClick();
            }
        }
        return shadowOf(screen).getNextStartedActivity();
    }

    /** Picks the drawer's visible entry with that title, as a tap does. */
    static void pickDrawerEntry(NavigationDrawerActivity drawer, int titleRes) {
        // Only the top-level items of the NavigationView menu are scanned, and hidden items are
        // skipped even when their title matches.
        Menu menu = ((NavigationView) drawer.findViewById(R.id.nav_view)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible() && drawer.getString(titleRes).equals(menu.getItem(i).getTitle().toString())) {
                // performIdentifierAction with flag 0 runs the item's action the way a tap in the
                // drawer does.
                menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
            }
        }
    }

    /** The screen the drawer's entry with that title starts. */
    static Intent openFromDrawer(int titleRes) {
        // FormTesting.drawer supplies the drawer activity whose next started intent is read back.
        NavigationDrawerActivity drawer = FormTesting.drawer();
        pickDrawerEntry(drawer, titleRes);
        return shadowOf(drawer).getNextStartedActivity();
    }

/** The list's add button, the category form, its parent picker when a parent is named, save. */
    static void newCategory(CategoriasActivity list, String name, String parent) throws Exception {
        FloatingActionMenu fab = list.findViewById(R.id.fab_button);
        // Every FloatingActionButton in the menu is clicked, which relies on one of them being the
        // add button that starts the form.
        for (int i = 0; i < fab.getChildCount(); i++) {
            View child = fab.getChildAt(i);
            if (child instanceof FloatingActionButton) {
                child.performClick();
            }
        }
        Intent open = shadowOf(list).getNextStartedActivity();
        CategoriaActivity form = Robolectric.buildActivity(CategoriaActivity.class, open).setup().get();
        ((EditText) form.findViewById(R.id.catNome)).setText(name);
        if (parent != null) {
            // Clicking the parent field starts the picker, and its intent is built into a real
            // picker activity so that a row can be tapped.
            form.findViewById(R.id.catPai).performClick();
            Intent pick = shadowOf(form).getNextStartedActivity();
            Activity picker = Robolectric.buildActivity(CategoriasActivity.AddCategoriasActivity.class, pick).setup().get();
            tapRow(picker, parent);
            // The picker's result code and intent are handed to the form by hand; idling then lets
            // the form handle them.
            shadowOf(form).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
            ShadowLooper.idleMainLooper();
        }
        AdminTesting.save(form);
        // The list learns of the save only through this result, which carries no data.
        shadowOf(list).receiveResult(open, shadowOf(form).getResultCode(), null);
        ShadowLooper.idleMainLooper();
    }

    static void save(Activity form) {
        shadowOf(form).clickMenuItem(R.id.menu_item_salvar);
        ShadowLooper.idleMainLooper();
    }

    /** The message of the error dialog the screen shows. */
    static String errorShown(FragmentActivity screen) {
        // Idling first lets a pending dialog transaction commit so the dialog_error fragment can
        // be found; null means no such dialog is shown.
        ShadowLooper.idleMainLooper();
        Fragment dialog = screen.getSupportFragmentManager().findFragmentByTag("dialog_error");
        return dialog == null ? null : dialog.getArguments().getString("message");
    }

    /** The texts of the list's rows (each row's views, depth first), once the list has loaded. */
    static List<String> rows(final Activity screen) throws Exception {
        final RecyclerView list = screen.findViewById(R.id.recyclerview);
        // Row views can exist only after the adapter has at least one item.
        AppState.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        // Measuring and laying out at 1080 by 4000 pixels makes the RecyclerView attach row views;
        // rows beyond 4000 pixels are not children and are not read.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            collect(list.getChildAt(i), texts);
        }
        return texts;
    }

    /** Taps the list row showing that text, as a finger would (down, then up). */
    static void tapRow(Activity screen, String text) throws Exception {
        rows(screen);
        RecyclerView list = screen.findViewById(R.id.recyclerview);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            List<String> texts = new ArrayList<>();
            collect(row, texts);
            if (texts.contains(text)) {
                // The touch lands in the row's centre; for example, left 0 and width 1080 give x =
                // 540.
                float x = row.getLeft() + row.getWidth() / 2f;
                float y = row.getTop() + row.getHeight() / 2f;
                long now = android.os.SystemClock.uptimeMillis();
                list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
                // A down and an up event 50 ms apart at the same point act as a click; only the
                // first row containing the exact text is tapped.
                list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        // Reached only when no attached row contains the text.
        throw new AssertionError("no row " + text);
    }

    private static void collect(View view, List<String> texts) {
        // Visibility is checked only on TextViews, and empty texts are kept. A ViewGroup is walked
        // whatever its own visibility, and TextViews are not searched for children. The result
        // lists each row's texts depth first, in child order.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

}
