package com.elsarix.gidicab_rider.other.CountryPicker;

/**
 * Entry in the country picker. Search in CountryPicker matches name only, never code.
 */
public class CountryItem {
    public String code, name;

    public CountryItem(String code, String name) {
        this.code = code;
        this.name = name;
    }

    /**
     * Name and code, e.g. "Nigeria +234": the text CustomContactAlert's search matches against.
     */
    @Override
    public String toString() {
        return name + " " + code;
    }
}
