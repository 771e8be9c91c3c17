/*
 * Manages categories and builds them into an ordered, colored list. Each write follows one
 * pattern: a public method opens the shared database and begins a transaction. A private helper
 * then checks the category, saves it through CategoryDao and queues a SyncDao action, after which
 * the method commits and always calls rollback in finally. Reads that need depth, ordering or
 * inherited colors go through buildCategoryTree. It wraps each Category in a CategoryNode, links
 * nodes by parent id, sorts them with CategoryNode.compareTo and assigns colors from the palette
 * and string resources.
 */
package app.billing;

import android.content.Context;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;

import com.obnotec.R;
import com.obnotec.controller.activities.MeconApplication;
import com.obnotec.exception.NomeRepetidoException;
import com.obnotec.exception.ObjetoNaoEncontradoException;
import com.obnotec.utils.ColorPalettes;

import app.core.data.Cor;
import app.database.DatabaseHelper;
import app.dao.CategoryDao;
import app.dao.SyncDao;
import app.model.Category;
import com.obnotec.model.types.ActionType;
import com.obnotec.model.types.CategoryType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class CategoryManager {

    private Context context;

    public CategoryManager(Context context) {
        this.context = context;
    }

    /**
     * Queues DELETAR only for a category that already has a sync id and a sync timestamp; an
     * unknown id throws ObjetoNaoEncontradoException.
     */
    private void deleteRecord(SQLiteDatabase db, int categoryId) {
        CategoryDao dao = new CategoryDao(context);
        Category category = dao.findById(db, categoryId);
        if (category != null && category.getCategoryId() != null) {
            dao.deleteById(db, categoryId);
            if (category.getSyncId() != null && category.getSyncTimestamp() != null) {
                SyncDao syncDao = new SyncDao(context);
                syncDao.saveCategory(db, ActionType.DELETAR, category);
            }
        } else {
            throw new ObjetoNaoEncontradoException();
        }
    }

    /**
     * Wraps the single stored row without building the tree, so depth stays 0 and no palette or
     * parent color is applied. An unknown id gives an empty CategoryNode rather than null.
     */
    private CategoryNode loadCategory(SQLiteDatabase db, int id) {
        CategoryDao dao = new CategoryDao(context);
        Category category = dao.findById(db, id);
        return new CategoryNode(category);
    }

    /**
     * Builds the whole tree and scans it, so the result has depth, order and inherited color
     * resolved; returns null when the id is absent.
     */
    private CategoryNode searchCategory(SQLiteDatabase db, int id) {
        List<CategoryNode> categories = buildCategoryTree(db);
        for (CategoryNode category : categories) {
            if (category.getCategoryId().compareTo(id) == 0) {
                return category;
            }
        }
        return null;
    }

    private int lookupCategoryId(SQLiteDatabase db, char type) {
        CategoryDao dao = new CategoryDao(context);
        Category category = dao.findByType(db, type);
        // -1 signals that no category has this type code.
        return category != null ? category.getCategoryId() : -1;
    }

    private long persistCategory(SQLiteDatabase db, Category category) {
        CategoryDao dao = new CategoryDao(context);
        Category oldCategory = null;
        if (category.getCategoryId() != null) {
            oldCategory = dao.findById(db, category.getCategoryId());
        } else {
            oldCategory = new Category();
        }

        // Verifica se já existe uma categoria com mesmo nome/parentId
        Integer foundId = dao.findIdByNameAndParent(db, category.getName(), category.getParentId());
        // Example: a new "Food" under parent 3 fails when a "Food" already exists under parent 3,
        // but saving that same category again passes.
        if (foundId != null && (category.getCategoryId() == null || foundId.compareTo(category.getCategoryId()) != 0)) {
            throw new NomeRepetidoException();
        }

        category.setSyncId(oldCategory.getSyncId());
        category.setSyncTimestamp(oldCategory.getSyncTimestamp());
        // The type always comes from the stored row, so a type set by the caller is discarded; a
        // new category takes the type of a fresh Category.
        category.setType(oldCategory.getType() != null ? oldCategory.getType() : null);

        // subcategorias não possuem cor e ícone
        if (category.getParentId() != null) {
            category.setColor(null);
            category.setIconId(null);
        }

        long result = dao.save(db, category);
        category.setCategoryId(Long.valueOf(result).intValue());

        SyncDao syncDao = new SyncDao(context);
        // Queues INSERIR while the category has no sync id and ATUALIZAR once it has one.
        syncDao.saveCategory(db, category.getSyncId() == null ? ActionType.INSERIR : ActionType.ATUALIZAR, category);
        return result;
    }

    public void deleteCategory(int id) {
        SQLiteDatabase db = DatabaseHelper.getInstance(context);
        long ret = -1;
        try {
            ret = DatabaseHelper.beginTransaction(db);
            deleteRecord(db, id);
            DatabaseHelper.commitTransaction(db, ret);
        } finally {
            DatabaseHelper.rollbackTransaction(db, ret);
        }
    }

    public CategoryManager.CategoryNode getCategory(int id) {
        SQLiteDatabase db = DatabaseHelper.getInstance(context);
        return loadCategory(db, id);
    }

    public CategoryManager.CategoryNode findCategory(int id) {
        SQLiteDatabase db = DatabaseHelper.getInstance(context);
        return searchCategory(db, id);
    }

    public List<CategoryManager.CategoryNode> listCategories() {
        SQLiteDatabase db = DatabaseHelper.getInstance(context);
        return buildCategoryTree(db);
    }

    public List<CategoryManager.CategoryNode> buildCategoryTree(SQLiteDatabase db) {
        CategoryDao dao = new CategoryDao(context);
        List<Category> categories = dao.findAll(db);
        Map<Integer, CategoryManager.CategoryNode> orderedCategories = new TreeMap<Integer, CategoryManager.CategoryNode>();
        List<CategoryManager.CategoryNode> rootCategories = new ArrayList<CategoryManager.CategoryNode>();
        for (Category category : categories) {
            CategoryManager.CategoryNode node = new CategoryManager.CategoryNode(category);
            rootCategories.add(node);
            orderedCategories.put(node.getCategoryId(), node);
        }

        // Walks each node up its parent chain. Every node reached adds the starting node's id to
        // its ancestors list and raises its childDepth to the distance walked. Example: with A,
        // then B under A and C under B, C gets depth 2, B's childDepth becomes 1, A's becomes 2,
        // and A's list holds A, B and C. A parent id with no matching category stops the walk
        // after that step has already been counted.
        for (CategoryManager.CategoryNode node : rootCategories) {
            int depth = 0;
            CategoryManager.CategoryNode next = node;
            while (next.getParentId() != null) {
                depth++;
                next = orderedCategories.get(next.getParentId());
                if (next == null)
                    break;
                next.addAncestor(node.getCategoryId());
                if (next.getChildDepth() < depth)
                    next.setChildDepth(depth);
            }
            node.setDepth(depth);
        }

        Collections.sort(rootCategories);

        // As with account colors, the palette length is doubled until it reaches the number of
        // categories. count then drops once per untyped top-level category, so the first such
        // category in sorted order asks for the highest index.
        int count = ColorPalettes.loadCategoryColors().length;
        while (count < categories.size()) {
            count *= 2;
        }

        Resources res = MeconApplication.getAppContext().getResources();
        String rColor = res.getString(R.string.corSemCategoria);
        String cColor = res.getString(R.string.corTransferencia);

        for (CategoryManager.CategoryNode parent : rootCategories) {

            // Typed categories are settled here, even when they have a parent. The two special
            // types get colors from string resources, any other type keeps its stored color, and
            // none of them uses a palette slot.
            if (null != parent.getType()) {
                if (CategoryType.SEM_CATEGORIA.matches(parent.getType())) {
                    parent.setColor(rColor);
                } else if (CategoryType.TRANSFERENCIA.matches(parent.getType())) {
                    parent.setColor(cColor);
                }
                continue;
            }

            // Subcategories lose any stored color and icon here; the next loop may copy both from
            // the root.
            if (parent.getParentId() != null) {
                parent.setIconId(null);
                parent.setColor(null);
                continue;
            }

            count--;
            if (parent.getColor() == null)
                parent.setColor(ColorPalettes.getCategoryColor(count));
        }

        // Subcategories take the color, icon and order of their topmost reachable ancestor. When
        // that root has no color, the subcategory keeps the nulls set above.
        for (CategoryManager.CategoryNode cat : rootCategories) {
            if (cat.getParentId() == null) continue;
            CategoryManager.CategoryNode node = cat;
            while (node != null && node.getParentId() != null) {
                node = orderedCategories.get(node.getParentId());
            }
            if (node != null) {
                if (node.getColor() == null) continue;
                cat.setColor(node.getColor());
                cat.setIconId(node.getIconId());
                cat.setOrder(node.getOrder());
                continue;
            }
        }

        return rootCategories;
    }

    public int getCategoryIdByCode(char type) {
        SQLiteDatabase db = DatabaseHelper.getInstance(context);
        return lookupCategoryId(db, type);
    }

    public void saveCategory(Category category) {
        SQLiteDatabase db = DatabaseHelper.getInstance(context);
        long ret = -1;
        try {
            ret = DatabaseHelper.beginTransaction(db);
            persistCategory(db, category);
            DatabaseHelper.commitTransaction(db, ret);
        } finally {
            DatabaseHelper.rollbackTransaction(db, ret);
        }
    }

    /**
     * Category plus tree data filled in by buildCategoryTree. order starts at -1 until an icon's
     * Cor entry supplies one, depth is the distance to the top, childDepth is the deepest level
     * below, and ancestors starts with the node's own id.
     */
    public static class CategoryNode extends Category implements Comparable<CategoryNode>, Cloneable {

        private int order = -1;

        private int depth = 0;

        private int childDepth = 0;

        private ArrayList<Integer> ancestors = new ArrayList<Integer>();

        public CategoryNode() {
            /* empty */
        }

        public CategoryNode(Category category) {
            if (category == null)
                return;

            this.setCategoryId(category.getCategoryId());
            this.setTimestamp(category.getTimestamp());
            this.setName(category.getName());
            this.setType(category.getType());
            this.setParentId(category.getParentId());
            this.setColor(category.getColor());
            this.setIconId(category.getIconId());
            this.setSyncId(category.getSyncId());
            this.setSyncTimestamp(category.getSyncTimestamp());

            // Before the Cor lookup below, a typed category with no icon gets icon id -2 for
            // TRANSFERENCIA and -1 for any other type.
            if (this.getIconId() == null && this.getType() != null) {
                this.setIconId(CategoryType.TRANSFERENCIA.matches(this.getType()) ? -2 : -1);
            }

            if (this.getIconId() != null) {
                Cor cor = Cor.Repository.findById(this.getIconId());
                if (cor != null) {
                    this.setOrder(cor.getOrder());
                }
            }

            this.addAncestor(category.getCategoryId());
        }

        public void addAncestor(int nodeId) {
            ancestors.add(nodeId);
        }

        /**
         * Orders typed categories before untyped ones and by type among themselves. Next,
         * top-level categories come before subcategories, which are grouped by parent id. Then
         * shallower depth comes first, and the name, ignoring case, decides last. So in
         * buildCategoryTree every untyped subcategory sorts after every untyped top-level
         * category.
         */
        @Override
        public int compareTo(CategoryNode other) {
            if (this.getType() != null) {
                int res = other.getType() == null ? -1 : this.getType().compareTo(other.getType());
                if (res != 0)
                    return res;
            } else if (other.getType() != null) {
                return 1;
            }

            if (this.getParentId() != null) {
                int res = other.getParentId() == null ? 1 : this.getParentId().compareTo(other.getParentId());
                if (res != 0)
                    return res;
            } else if (other.getParentId() != null) {
                return -1;
            }

            if (this.getDepth() != other.getDepth()) {
                return this.getDepth() < other.getDepth() ? -1 : 1;
            }

            return this.getName().compareToIgnoreCase(other.getName());
        }

        /**
         * Returns null if super.clone throws CloneNotSupportedException.
         */
        @Override
        public CategoryManager.CategoryNode clone() {
            try {
                return (CategoryNode) super.clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
            return null;
        }

        public int getOrder() {
            return order;
        }

        public void setOrder(int order) {
            this.order = order;
        }

        public int getDepth() {
            return depth;
        }

        public void setDepth(int depth) {
            this.depth = depth;
        }

        public int getChildDepth() {
            return childDepth;
        }

        public void setChildDepth(int childDepth) {
            this.childDepth = childDepth;
        }

        public ArrayList<Integer> getAncestors() {
            return ancestors;
        }

    }

}
