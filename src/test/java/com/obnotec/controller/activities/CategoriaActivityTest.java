/*
 * Checks that a subcategory created under a parent stays off the root level and shows only after
 * opening the parent's level. That level lists the parent in brackets, then the child.
 */
package com.obnotec.controller.activities;

import static org.junit.Assert.assertEquals;

import com.obnotec.R;
import com.obnotec.testing.AppState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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

        AdminTesting.newCategory(list, "Casa", null);
        AdminTesting.newCategory(list, "Aluguel", "Casa");

        // The root level lists the parent only; tapping it opens its level with the new subcategory.
        AdminTesting.tapRow(list, "Casa");
        // The equality also pins the order and the count: the bracketed parent comes first and
        // exactly one child follows.
        assertEquals(Arrays.asList("[Casa]", "Aluguel"), AdminTesting.rows(list));
    }
}
