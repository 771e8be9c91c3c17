package app.core.data;

import app.database.Category;

/**
 * A category icon and its place in the icon list: no category (-1), transfer (-2), then the
 * icons 1 to 24 in their id order.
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
            if (id == -1 || id == -2) {
                return new Cor(id, -1 - id);
            }
            if (id >= 1 && id < Category.CorRepository.count()) {
                return new Cor(id, id + 1);
            }
            return null;
        }
    }
}
