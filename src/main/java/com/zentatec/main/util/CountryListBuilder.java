package com.zentatec.main.util;

import android.content.Context;

import com.zentatec.main.R;

/**
 * CountryListBuilder class is responsible for building at runtime country list,
 * based on the active region.
 */
public class CountryListBuilder {

    /**
     * The active region for which the country will be built
     */
    private int region;

    /**
     * Constant identifying default region
     */
    public static final int REGION_NONE = 0;

    /**
     * Constant identifying DACH region
     */
    public static final int REGION_DACH = 1;

    /**
     * Constant identifying United Kingdom region
     */
    public static final int REGION_UK = 2;

    /**
     * Constant identifying United States region
     */
    public static final int REGION_US = 3;

    /**
     * Constant identifying Europe region
     */
    public static final int REGION_EU = 4;

    /**
     * Constant identifying test region
     */
    public static final int REGION_TEST = 5;

    /**
     * List of countries.
     */
    private String[] countryList;

    /**
     * List of countries codes, matching the entries of the country list.
     */
    private String[] countryCodesList;

    /**
     * An instance of CountryListBuilder.
     */
    private static CountryListBuilder INSTANCE = new CountryListBuilder();

    /**
     * Must be set through setContext before buildCountryList runs; every resource in the build is
     * read through it.
     */
    private Context context;

    /**
     * This class is a singleton. To get it's instance please use the static method
     * <code>getInstance()</code>
     */
    private CountryListBuilder() {
        region = REGION_NONE;
    }

    /**
     * Created eagerly when the class loads, so every caller shares one instance and one built
     * list.
     */
    public static CountryListBuilder getInstance() {
        return INSTANCE;
    }

    /**
     * Calling this method will build the country list based on the parameters that were set
     */
    public void buildCountryList() {
        // based on region the corresponding resources will be chosen in order to build the correct
        // list
        // only test region implemented for now
        switch (region) {
        // Only the test region has its own resources; every other value, REGION_NONE included,
        // takes the default branch.
        case REGION_TEST:
            // Codes come from one comma-separated string and labels from a string array, so both
            // resources must hold the same number of entries in the same order for indexes to
            // match.
            countryCodesList = context.getResources().getString(R.string.countryCodesTestRegion).split(",");
            countryList = context.getResources().getStringArray(R.array.countryLabelsTestRegion);
            break;

        default:
            countryCodesList = context.getResources().getString(R.string.countryCodes).split(",");
            countryList = context.getResources().getStringArray(R.array.countries);
            break;
        }
    }

    /**
     * Tells if the country list was built.
     * 
     * @return true if both the country list and the country codes list exist
     */
    public boolean wasBuilt() {
        // Both arrays are assigned by buildCountryList and never cleared, so once this is true it
        // stays true.
        boolean isCountryListBuilt = countryList != null && countryCodesList != null;
        return isCountryListBuilt;
    }

    public String[] getCountryCodesList() {
        return countryCodesList;
    }

    public String[] getCountryList() {
        return countryList;
    }

    public void setContext(Context context){
        this.context = context;
    }

}
