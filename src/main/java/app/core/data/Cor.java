package app.core.data;

import app.database.Category;

/**
 * A category icon: its id (no category -1, transfer -2, or 1 to 24) and, as its order, the
 * drawable that shows it.
 */
public class Cor {
    private final int id;
    private final int order;

    private Cor(int id, int order) {
        this.id = id;
        this.order = order;
    }

    public int getId() {
        return id;
    }

    public int getOrder() {
        return order;
    }

    public static class Repository {
        /**
         * Returns the icon with this id, or null when no icon has it.
         */
        public static Cor findById(int id) {
            int drawable = Category.CorRepository.getIconResource(id);
            return drawable == -1 ? null : new Cor(id, drawable);
        }
    }
}
