/*
 * Builds the preset "sonho" categories offered by the app. It pairs a plain holder (name, target
 * value, image resource, period in days and id) with a static factory that fills one from a fixed
 * table of eight cases. Category numbers 1 to 7 each get their own values, and any other number
 * falls through to category 8, so the factory never returns null and always yields an id from 1 to
 * 8. Names come from string resources, so createCategory needs the caller's Resources.
 */
package app.database;

import android.content.res.Resources;

import com.obnotec.R;

import java.math.BigDecimal;

/**
 * Mutable value object filled by the factory or through setters. An instance built with new has id
 * 0, period 0, and a null name and target.
 */
public class SonhoCategory {

    /**
     * Normalized category number from 1 to 8 when built by the factory, not necessarily the number
     * that was requested.
     */
    private int categoryId;
    private int imageResId;
    private String name;
    /**
     * Default target amount, always created from a two-decimal string such as "3000.00".
     */
    private BigDecimal targetValue;
    private int periodDays;

    public int getCategoryId() {
        return categoryId;
    }

    public int getImageResId() {
        return imageResId;
    }

    public String getName() {
        return name;
    }

    public int getPeriodDays() {
        return periodDays;
    }

    public BigDecimal getTargetValue() {
        return targetValue;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public void setImageResId(int imageResId) {
        this.imageResId = imageResId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPeriodDays(int periodDays) {
        this.periodDays = periodDays;
    }

    public void setTargetValue(BigDecimal targetValue) {
        this.targetValue = targetValue;
    }

    public static class SonhoCategoryFactory {

        /**
         * Retorna o número de categorias
         */
        public static int getCategoryCount() {
            // Kept equal to the number of distinct cases in getDrawableResId and createCategory;
            // adding a category means changing all three.
            return 8;
        }

        /**
         * Retorna a imagem referente à categoria, caso a categoria seja inválida, retorna a ultima da lista.
         */
        public static int getDrawableResId(int category) {
            // Example: 3 gives sonho_cat_03, while 0, 9 or -1 all give sonho_cat_08.
            switch (category) {
                case 1:
                    return R.drawable.sonho_cat_01;
                case 2:
                    return R.drawable.sonho_cat_02;
                case 3:
                    return R.drawable.sonho_cat_03;
                case 4:
                    return R.drawable.sonho_cat_04;
                case 5:
                    return R.drawable.sonho_cat_05;
                case 6:
                    return R.drawable.sonho_cat_06;
                case 7:
                    return R.drawable.sonho_cat_07;
                default:
                    return R.drawable.sonho_cat_08;
            }
        }

        /**
         * Cria um objeto <code>SonhoCategory</code> com um valor padrão de acordo com a categoria selecionada.
         * Quando o valor não é correspondido, assume o ultimo item da lista.
         */
        public static SonhoCategory createCategory(Resources rs, int category) {
            // Each branch builds a fresh object, so callers may change the result without
            // affecting later calls.
            SonhoCategory sonhoCat = null;
            switch (category) {
                case 1:
                    sonhoCat = new SonhoCategory();
                    sonhoCat.setName(rs.getString(R.string.txt_sonho_cat_01));
                    sonhoCat.setTargetValue(new BigDecimal("3000.00"));
                    // The image id goes through getDrawableResId with the literal case number,
                    // keeping image and id aligned.
                    sonhoCat.setImageResId(getDrawableResId(1));
                    // Periods per case: 11 for categories 1, 3, 7 and 8; 23 for 2; 71 for 5; 179
                    // for 4; 359 for 6.
                    sonhoCat.setPeriodDays(11);
                    sonhoCat.setCategoryId(1);
                    break;
                case 2:
                    sonhoCat = new SonhoCategory();
                    sonhoCat.setName(rs.getString(R.string.txt_sonho_cat_02));
                    sonhoCat.setTargetValue(new BigDecimal("60000.00"));
                    sonhoCat.setImageResId(getDrawableResId(2));
                    sonhoCat.setPeriodDays(23);
                    sonhoCat.setCategoryId(2);
                    break;
                case 3:
                    sonhoCat = new SonhoCategory();
                    sonhoCat.setName(rs.getString(R.string.txt_sonho_cat_03));
                    sonhoCat.setTargetValue(new BigDecimal("2400.00"));
                    sonhoCat.setImageResId(getDrawableResId(3));
                    sonhoCat.setPeriodDays(11);
                    sonhoCat.setCategoryId(3);
                    break;
                case 4:
                    sonhoCat = new SonhoCategory();
                    sonhoCat.setName(rs.getString(R.string.txt_sonho_cat_04));
                    sonhoCat.setTargetValue(new BigDecimal("450000.00"));
                    sonhoCat.setImageResId(getDrawableResId(4));
                    sonhoCat.setPeriodDays(179);
                    sonhoCat.setCategoryId(4);
                    break;
                case 5:
                    sonhoCat = new SonhoCategory();
                    sonhoCat.setName(rs.getString(R.string.txt_sonho_cat_05));
                    sonhoCat.setTargetValue(new BigDecimal("300000.00"));
                    sonhoCat.setImageResId(getDrawableResId(5));
                    sonhoCat.setPeriodDays(71);
                    sonhoCat.setCategoryId(5);
                    break;
                case 6:
                    sonhoCat = new SonhoCategory();
                    sonhoCat.setName(rs.getString(R.string.txt_sonho_cat_06));
                    sonhoCat.setTargetValue(new BigDecimal("500000.00"));
                    sonhoCat.setImageResId(getDrawableResId(6));
                    sonhoCat.setPeriodDays(359);
                    sonhoCat.setCategoryId(6);
                    break;
                case 7:
                    sonhoCat = new SonhoCategory();
                    sonhoCat.setName(rs.getString(R.string.txt_sonho_cat_07));
                    sonhoCat.setTargetValue(new BigDecimal("10000.00"));
                    sonhoCat.setImageResId(getDrawableResId(7));
                    sonhoCat.setPeriodDays(11);
                    sonhoCat.setCategoryId(7);
                    break;
                // Catch-all for 8 and for any unknown value: createCategory(rs, 42) yields id 8,
                // target 1500.00 and a period of 11.
                default:
                    sonhoCat = new SonhoCategory();
                    sonhoCat.setName(rs.getString(R.string.txt_sonho_cat_08));
                    sonhoCat.setTargetValue(new BigDecimal("1500.00"));
                    sonhoCat.setImageResId(getDrawableResId(8));
                    sonhoCat.setPeriodDays(11);
                    sonhoCat.setCategoryId(8);
            }
            return sonhoCat;
        }

    }

}
