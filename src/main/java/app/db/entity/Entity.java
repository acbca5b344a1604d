package app.db.entity;

import java.io.Serializable;

/** A row that the catalogs (app.db.DaoCatalog) store: every entity has a Long id. */
public interface Entity extends Serializable {

    Long getId();

    void setId(Long id);
}
