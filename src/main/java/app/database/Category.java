/*
 * Holds a category's id, icon drawable id and active flag, with CorRepository building fixed
 * categories by number. create turns the ids 1 to 24, -1 and -2 into a category with that id and
 * the drawable that getIconResource picks for it. Any other number becomes category 0. Every
 * category it builds starts inactive.
 */
package app.database;

import com.obnotec.R;

public class Category {
    private int id;
    private int iconRes;
    private boolean active;

    public Category() {
    }

    public int getId() {
        return id;
    }

    public int getIconRes() {
        return iconRes;
    }

    public boolean isActive() {
        return active;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setIconRes(int iconRes) {
        this.iconRes = iconRes;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public static class CorRepository {

        /**
         * Always returns the fixed count 25.
         */
        public static int count() {
            return 25;
        }

        /**
         * Example: create(7) gives id 7 with cat_07, create(-2) gives id -2 with cat_transf, and
         * both create(0) and create(30) fall to the default branch and give id 0.
         */
        public static Category create(int i) {
            switch (i) {
                case -1: {
                    Category category = new Category();
                    category.setIconRes(getIconResource(-1));
                    category.setActive(false);
                    category.setId(-1);
                    return category;
                }
                case -2: {
                    Category category = new Category();
                    category.setIconRes(getIconResource(-2));
                    category.setActive(false);
                    category.setId(-2);
                    return category;
                }
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                case 18:
                case 19:
                case 20:
                case 21:
                case 22:
                case 23:
                case 24: {
                    Category category = new Category();
                    category.setIconRes(getIconResource(i));
                    category.setActive(false);
                    category.setId(i);
                    return category;
                }
                default: {
                    // Valores desconhecidos viram a categoria 0
                    Category category = new Category();
                    // Category 0 ends up with icon -1, because getIconResource has no drawable for
                    // 0.
                    category.setIconRes(getIconResource(0));
                    category.setActive(false);
                    category.setId(0);
                    return category;
                }
            }
        }

        /**
         * Returns the drawable for 1 to 24, -1 and -2; 0 and every other value return -1, so a
         * result of -1 means no drawable was found.
         */
        public static int getIconResource(int i) {
            switch (i) {
                case 0:
                    return -1;
                case 1:
                    return R.drawable.cat_01;
                case 2:
                    return R.drawable.cat_02;
                case 3:
                    return R.drawable.cat_03;
                case 4:
                    return R.drawable.cat_04;
                case 5:
                    return R.drawable.cat_05;
                case 6:
                    return R.drawable.cat_06;
                case 7:
                    return R.drawable.cat_07;
                case 8:
                    return R.drawable.cat_08;
                case 9:
                    return R.drawable.cat_09;
                case 10:
                    return R.drawable.cat_10;
                case 11:
                    return R.drawable.cat_11;
                case 12:
                    return R.drawable.cat_12;
                case 13:
                    return R.drawable.cat_13;
                case 14:
                    return R.drawable.cat_14;
                case 15:
                    return R.drawable.cat_15;
                case 16:
                    return R.drawable.cat_16;
                case 17:
                    return R.drawable.cat_17;
                case 18:
                    return R.drawable.cat_18;
                case 19:
                    return R.drawable.cat_19;
                case 20:
                    return R.drawable.cat_20;
                case 21:
                    return R.drawable.cat_21;
                case 22:
                    return R.drawable.cat_22;
                case 23:
                    return R.drawable.cat_23;
                case 24:
                    return R.drawable.cat_24;
                case -1:
                    return R.drawable.cat_semcat;
                case -2:
                    return R.drawable.cat_transf;
            }
            return -1;
        }
    }
}
