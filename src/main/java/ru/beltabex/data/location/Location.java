/*
 * Holds a country, region and city triple, where id 0 means the part is unset, and turns it into
 * display text. Constructors fill the triple from ids and names, from one JSON search result
 * chosen by a filter word, or from a city-type JSON object. toString shows either the localized
 * not-set text for a default location or a city (or region when there is no city) followed by the
 * country, and isFiltered matches a case-insensitive prefix of that text.
 */
package ru.beltabex.data.location;

import java.io.Serializable;

import org.json.JSONObject;

import ru.caramel.app.R;
import ru.beltabex.app.ChocoApplication;

/**
 * Geo-data
 */
public class Location implements Serializable {

    private Country country = null;

    private Region region = null;

    private City city = null;
    /**
     * Only the no-argument constructor and the triple constructor set this flag, so a location
     * built from ids or JSON with all zero ids renders as an empty string rather than the not-set
     * text.
     */
    private boolean isDefaultRegion = false;

    /**
     * create location by default
     */
    public Location() {
        this.country = new Country(0);
        this.region = new Region(0);
        this.city = new City(0);
        this.isDefaultRegion = true;
    }

    public Location(final int countryId, final int regionId, final int cityId,
                    final String countryName, final String regionName, final String cityName) {
        this.country = new Country(countryId);
        this.region = new Region(regionId);
        this.city = new City(cityId);
        this.country.setName(countryName);
        this.region.setName(regionName);
        this.city.setName(cityName);
    }

    public Location(final String filter, final JSONObject locationJSData) {
        final int id = locationJSData.optInt("id", 0);
        final String name = locationJSData.optString("name", "");
        // The filter must be exactly "country", "region" or "city"; only the matching part is
        // created and the other two stay null, and any other filter leaves all three null.
        if ("country".equals(filter)) {
            this.country = new Country(id);
            this.country.setName(name);
        } else if ("region".equals(filter)) {
            this.region = new Region(id);
            this.region.setName(name);
        } else if ("city".equals(filter)) {
            this.city = new City(id);
            this.city.setName(name);
        }
    }

    public Location(final JSONObject locationJSData) {
        // A missing "type" counts as "city"; any other type leaves all parts null, so toString
        // returns "". The city id comes from "geo_id" and its name from "name".
        final String type = locationJSData.optString("type", "city");
        if ("city".equals(type)) {
            this.country = new Country(locationJSData.optInt("country_id", 0));
            this.region = new Region(locationJSData.optInt("region_id", 0));
            this.city = new City(locationJSData.optInt("geo_id", 0));
            this.country.setName(locationJSData.optString("country_name", ""));
            this.region.setName(locationJSData.optString("region_name", ""));
            this.city.setName(locationJSData.optString("name", ""));
        }
    }

    public Location(final Country country, final Region region, final City city) {
        this.country = country;
        this.region = region;
        this.city = city;
        // A default needs all three parts null or all three present with id 0; a mix, such as a
        // country with id 0 and a null region, is not default.
        if ((country == null && region == null && city == null) || (country != null && country.id == 0 && region != null && region.id == 0 && city != null && city.id == 0)) {
            this.isDefaultRegion = true;
        }
    }

    /**
     * An empty filter matches every location. Example: "mos" matches "Moscow, Country" because the
     * first three characters compare equal ignoring case; a filter longer than the text never
     * matches.
     */
    public boolean isFiltered(final String filter) {
        final String name = toString();
        return name.length() >= filter.length()
                && toString().substring(0, filter.length()).compareToIgnoreCase(filter) == 0;
    }

    public Country getCountry() {
        return country;
    }

    public void setCountry(final Country country) {
        this.country = country;
    }

    public Region getRegion() {
        return region;
    }

    public void setRegion(final Region region) {
        this.region = region;
    }

    public City getCity() {
        return city;
    }

    public void setCity(final City city) {
        this.city = city;
    }

    @Override
    public String toString() {
        final StringBuilder out = new StringBuilder(50);
        if (isDefaultRegion) {
            // The text comes from the application's string resources through its running instance.
            out.append(ChocoApplication.getInstance().getString(R.string.str_location_not_set));
        } else {
            if (city != null && city.id != 0) {
                out.append(city.getName());
            }
            // The region appears only in place of a missing city. Example: city id 0, region 7
            // "Region", country 1 "Country" gives "Region, Country".
            if ((city == null || city.id == 0) && region != null && region.id != 0) {
                out.append(region.getName());
            }
            if (country != null && country.id != 0) {
                // The comma goes in only when a city or region was written, so a country alone
                // gives just its name.
                out.append(out.length() > 0 ? ", " : "").append(country.getName());
            }
        }

        return out.toString();
    }
}
