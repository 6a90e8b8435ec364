/*
 * Serializable country reference with a fixed id and a name that starts empty.
 */
package ru.beltabex.data.location;

import java.io.Serializable;

public class Country implements Serializable {

    public final int id;

    private String name = "";

    public Country(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
