/*
 * Serializable region reference with a fixed id and a name that starts empty.
 */
package ru.beltabex.data.location;

import java.io.Serializable;

public class Region implements Serializable {

    public final int id;

    private String name = "";

    public Region(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
