/*
 * Serializable city reference with a fixed id and a name that starts empty.
 */
package ru.beltabex.data.location;

import java.io.Serializable;

public class City implements Serializable {

    public final int id;

    private String name = "";

    public City(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
