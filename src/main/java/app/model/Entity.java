/*
 * Marker interface that tags model classes with the Serializable type of their id.
 */
package app.model;

import java.io.Serializable;

public interface Entity<Id extends Serializable> {
    /* Marker interface. */
}
