package com.fenvirel.taxicom423.driver.modelo;

/**
 * A company resource: type "1" service ring, "2" logo, "3" reservation ring; description is its URL.
 */
public class CatalogBean {

    private String type;
    private String description;

    public String getType() {
        return type;
    }

    public String getDescription() {
        return description;
    }
}
