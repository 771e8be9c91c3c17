package com.obnotec.controller.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.obnotec.R;
import com.obnotec.testing.AppState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CategoriaActivityTest {

    @Before
    public void setUp() throws Exception {
        AppState.reset();
    }

    @Test
    public void subcategoryCreatedUnderAParentIsListedUnderIt() throws Exception {
        CategoriasActivity.EditCategoriasActivity list = Robolectric.buildActivity(CategoriasActivity.EditCategoriasActivity.class,
                AdminTesting.openFromDrawer(R.string.txt_editar_categorias)).setup().get();

        newCategory(list, "Casa", null);
        newCategory(list, "Aluguel", "Casa");

        // The root level lists the parent only; tapping it opens its level with the new subcategory.
        AdminTesting.tapRow(list, "Casa");
        assertEquals(Arrays.asList("[Casa]", "Aluguel"), AdminTesting.rows(list));
    }

    /** The list's add button, the category form, its parent picker when a parent is named, save. */
    private static void newCategory(CategoriasActivity list, String name, String parent) throws Exception {
        FloatingActionMenu fab = list.findViewById(R.id.fab_button);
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
            form.findViewById(R.id.catPai).performClick();
            Intent pick = shadowOf(form).getNextStartedActivity();
            Activity picker = Robolectric.buildActivity(CategoriasActivity.AddCategoriasActivity.class, pick).setup().get();
            AdminTesting.tapRow(picker, parent);
            shadowOf(form).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
            ShadowLooper.idleMainLooper();
        }
        AdminTesting.save(form);
        shadowOf(list).receiveResult(open, shadowOf(form).getResultCode(), null);
        ShadowLooper.idleMainLooper();
    }
}
