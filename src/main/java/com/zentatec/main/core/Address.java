package com.zentatec.main.core;

import com.zentatec.main.ui.workflow.ActivityWorkflow;
import com.zentatec.main.util.CountryListBuilder;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Hashtable;

/**
 * Defines structured location information
 */
public final class Address implements Serializable {

    /**
     * The value Java computed for this class before hashCode was added, so that stored location
     * books still read.
     */
    private static final long serialVersionUID = -4240311584600295860L;

    /**
     * This string expression represents a part of the address <code>String</code>.
     * This contains street part expression.
     */
    public String street = "";

    /**
     * This string expression represents a part of the address <code>String</code>.
     * This contains zip code part expression.
     */
    public String postalCode = "";

    /**
     * This string expression represents a part of the address <code>String</code>.
     * This contains city part expression.
     */
    public String city = "";

    /**
     * This string expression represents a part of the address <code>String</code>.
     * This contains state part expression.
     */
    public String state = "";

    /**
     * This string expression represents a part of the address <code>String</code>.
     * This contains country part expression.
     */
    public String country = "";

    /**
     * This string expression represents a part of the address <code>String</code>.
     * This contains house number part expression.
     */
    public String houseNumber = "";

    /**
     * This string expression represents a part of the address <code>String</code>.
     * This contains country ISO expression.
     */
    public String countryISO = "";

    /**
     * Transient, so Java serialization skips it and it comes back as null after deserialization,
     * not the empty string. It is not compared by equals or used by toString.
     */
    public transient String area = "";

    /**
     * This string expression represents a part of the address <code>String</code>.
     * This contains city part expression.
     */
    public String cityPart = "";

    /**
     * This string expression represents a part of the address <code>String</code>.
     * This contains cross street part expression.
     */
    public String crossStreet = "";

    private static final int VERSION = 1;

    private static final char LF = '\n';

    private static final char DELIMITER = ' ';
    
    /** Address formats for different countries.
     *  <Street>: Street
     *  <HouseNo>: House number
     *  <Postcode>: Postcode
     *  <SpaceCityCode>: " " or "" if postCode is ""
     *  <City>: City
     *  <State>: StateFull, if exist, Country else
     */
    private static Hashtable addressFormats;

    /**
     * This method is used to checks if the provided country code exists.
     * @param countryISOCode country ISO code
     * @return the ISO code
     */
    private String getCountrySymbol(String countryISOCode) {
        // Returns the code unchanged when it is in the country list, otherwise an empty string.
        // The caller in toString only passes a non-null code.
        String symbol = "";
        // The builder is given the application context again before every lookup.
        CountryListBuilder.getInstance().setContext(ActivityWorkflow.applicationContext);
        String[] countries = CountryListBuilder.getInstance().getCountryCodesList();

        for (String country : countries) {
            if (countryISOCode.equals(country)) {
                symbol = country;
                break;
            }
        }
        return symbol;
    }

    /**
     * Replaces all occurences of substr in str with newsStr 
     * @param str in which the search is made
     * @param subStr the string to find
     * @param newStr the new string which will be replaced
     * @return the new address string
     */
    private static String replacePart(String str, String subStr, String newStr) {
        // A null source yields an empty string rather than an exception.
        if (str == null) {
            return "";
        }
        // subStr must not be empty: indexOf would then match at idx forever and the loop would
        // never end.
        int subStrLength = subStr.length();
        StringBuffer newStr1 = new StringBuffer();
        int idx = 0;
        int newIdx;
        // Matches are replaced left to right without overlap, and inserted text is not rescanned.
        // For example, ("<City>, <City>", "<City>", "Rome") gives "Rome, Rome".
        while ((newIdx = str.indexOf(subStr, idx)) != -1) {
            newStr1.append(str.substring(idx, newIdx));
            newStr1.append(newStr);
            idx = newIdx + subStrLength;
        }
        newStr1.append(str.substring(idx));
        return newStr1.toString();
    }

    /**
     * Check equality of this address with another one.
     * @param  obj the other address
     * @return true if both address matches.
     */
    @Override
    public final boolean equals(Object obj) {
        // A null field equals only a null field. countryISO, cityPart and area are not compared.
        if (obj instanceof Address) {
            Address otherAddress = (Address) obj;
            return (this.street == null && otherAddress.street == null || this.street != null && this
                    .street.equals(otherAddress.street))
                    && (this.postalCode == null && otherAddress.postalCode == null || this.postalCode != null
                            && this.postalCode.equals(otherAddress.postalCode))
                    && (this.city == null && otherAddress.city == null || this.city != null && this.city
                            .equals(otherAddress.city))
                    && (this.state == null && otherAddress.state == null || this.state != null && this.state
                            .equals(otherAddress.state))
                    && (this.country == null && otherAddress.country == null || this.country != null && this.country
                            .equals(otherAddress.country))
                    && (this.houseNumber == null && otherAddress.houseNumber == null || this.houseNumber != null && this.houseNumber
                            .equals(otherAddress.houseNumber))
                    && (this.crossStreet == null && otherAddress.crossStreet == null || this.crossStreet != null && this.crossStreet
                            .equals(otherAddress.crossStreet));
        } else {
            return false;
        }

    }

    /**
     * Hash code consistent with equals, built from the same compared fields.
     * @return the hash code.
     */
    @Override
    public final int hashCode() {
        return Arrays.hashCode(new Object[] {street, postalCode, city, state, country, houseNumber, crossStreet});
    }

    /**
     * Returns string representation of address
     * @return address as string.
     */
    @Override
    public final String toString() {
        // Same layout without the country code prefix on the state line.
        return toString(false);
    }

    /**
     * This method is used to returns the address as string.
     * @param showCountry country information
     * @return The address string.
     */
    public final String toString(boolean showCountry) {
        
        // Built once, on the first call, and shared by all instances. Keys are matched exactly, so
        // the ISO code must be upper case to find a layout.
        if (addressFormats == null) {
            addressFormats = new Hashtable(30);
            addressFormats
                    .put("AD",
                            "<Street><Comma> <HouseNo>\n<CrossStreet><CityPart><Postcode><SpaceCityCode><City>");
            addressFormats.put("AT",
                    "<Street> <HouseNo>\n<CrossStreet><CityPart><Postcode><SpaceCityCode><City>\n<State>");
            addressFormats.put("BE",
                    "<Street> <HouseNo>\n<CrossStreet><CityPart><Postcode><SpaceCityCode><City>");
            addressFormats.put("CA",
                    "<HouseNo> <Street>\n<CrossStreet><CityPart><City><SpaceCityCode><Postcode>\n<State>");
            addressFormats.put("CZ",
                    "<Street> <HouseNo>\n<CrossStreet><CityPart><Postcode><SpaceCityCode><City>");
            addressFormats.put("DK",
                    "<Street> <HouseNo>\n<CrossStreet><CityPart><Postcode><SpaceCityCode><City>");
            addressFormats.put("FI",
                    "<Street> <HouseNo>\n<CrossStreet><CityPart><Postcode><SpaceCityCode><City>");
            addressFormats
                    .put("FR",
                            "<HouseNo><Comma> <Street>\n<CrossStreet><CityPart><Postcode><SpaceCityCode><City>\n<State>");
            addressFormats
                    .put("DE",
                            "<Street> <HouseNo>\n<CrossStreet><CityPart><Postcode><SpaceCityCode><City>\n<State>");
            addressFormats.put("GI",
                    "<HouseNo> <Street>\n<CrossStreet><CityPart><Postcode><SpaceCityCode><City>\n<State>");
            addressFormats.put("GR",
                    "<Street> <HouseNo>\n<CrossStreet><CityPart><Postcode><SpaceCityCode><City>\n<State>");
            addressFormats.put("HU",
                    "<Street> <HouseNo>\n<CrossStreet><CityPart><Postcode><SpaceCityCode><City>\n<State>");
            // This layout has no <CrossStreet> placeholder, so a cross street is never shown for
            // this country.
            addressFormats
                    .put("IT",
                            "<Street><Comma> <HouseNo>\n<CityPart><Postcode><SpaceCityCode><City>\n<State>");
            addressFormats
                    .put("LI",
                            "<Street><Comma> <HouseNo>\n<CrossStreet><CityPart><Postcode><SpaceCityCode><City>");
            addressFormats
                    .put("LU",
                            "<HouseNo><Comma> <Street>\n<CrossStreet><CityPart><Postcode><SpaceCityCode><City>\n<State>");
            addressFormats.put("MC",
                    "<HouseNo> <Street>\n<CrossStreet><CityPart><Postcode><SpaceCityCode><City>");
            addressFormats.put("NL",
                    "<Street> <HouseNo>\n<CrossStreet><CityPart><Postcode><SpaceCityCode><City>\n<State>");
            addressFormats.put("NO",
                    "<Street> <HouseNo>\n<CrossStreet><CityPart><Postcode><SpaceCityCode><City>\n<State>");
            addressFormats.put("PL",
                    "<Street> <HouseNo>\n<CrossStreet><CityPart><Postcode><SpaceCityCode><City>\n<State>");
            addressFormats
                    .put("PT",
                            "<Street><Comma> <HouseNo>\n<CrossStreet><CityPart><Postcode><SpaceCityCode><City>\n<State>");
            // This layout has no <CityPart> placeholder, so cityPart is dropped for this country.
            addressFormats.put("IE",
                    "<HouseNo> <Street>\n<CrossStreet><City><SpaceCityCode><Postcode>\n<State>");
            addressFormats
                    .put("SM",
                            "<Street><Comma> <HouseNo>\n<CrossStreet><CityPart><Postcode><SpaceCityCode><City>");
            addressFormats.put("SK",
                    "<Street> <HouseNo>\n<CrossStreet><CityPart><Postcode><SpaceCityCode><City>\n<State>");
            addressFormats.put("SI",
                    "<Street> <HouseNo>\n<CrossStreet><CityPart><Postcode><SpaceCityCode><City>\n<State>");
            addressFormats
                    .put("ES",
                            "<Street><Comma> <HouseNo>\n<CrossStreet><CityPart><Postcode><SpaceCityCode><City>\n<State>");
            addressFormats.put("SE",
                    "<Street> <HouseNo>\n<CrossStreet><CityPart><Postcode><SpaceCityCode><City>\n<State>");
            addressFormats.put("CH",
                    "<Street> <HouseNo>\n<CrossStreet><CityPart><Postcode><SpaceCityCode><City>\n<State>");
            addressFormats.put("GB",
                    "<HouseNo> <Street>\n<CrossStreet><CityPart><City><SpaceCityCode><Postcode>\n<State>");
            // State sits on the city line. For example, house number 12, street "Main St", city
            // "Boston", state "MA" and postcode 02108 give "12 Main St\nBoston MA 02108".
            addressFormats.put("US",
                    "<HouseNo> <Street>\n<CrossStreet><CityPart><City> <State><SpaceCityCode><Postcode>");
            addressFormats.put("VA",
                    "<Street> <HouseNo>\n<CrossStreet><CityPart><Postcode><SpaceCityCode><City>");
        }

        StringBuffer addrStr = new StringBuffer();

        // Codes without a layout, and a null code, use the fixed fallback layout in the else
        // branch.
        if (countryISO != null && addressFormats.containsKey(countryISO)) {
            String addressFormat = addressFormats.get(countryISO).toString();

            // Placeholders are replaced one at a time in this order, so text inserted by an
            // earlier step is scanned by the later replacements.
            if (street != null && street.length() > 0) {
                addressFormat = replacePart(addressFormat, "<Street>", street);
            } else {
                addressFormat = replacePart(addressFormat, "<Street>", "");
            }

            // "na" in any letter case clears the house number on this object itself, so equals
            // and later calls see the empty value.
            if (houseNumber != null && houseNumber.toLowerCase().equals("na")) {
                houseNumber = "";
            }
            if (houseNumber != null && houseNumber.length() > 0) {
                addressFormat = replacePart(addressFormat, "<HouseNo>", houseNumber);
                // The comma appears only with a house number. For example, "Via Roma, 5" versus
                // "Via Roma" when the house number is empty.
                addressFormat = replacePart(addressFormat, "<Comma>", ",");
            } else {
                addressFormat = replacePart(addressFormat, "<HouseNo>", "");
                addressFormat = replacePart(addressFormat, "<Comma>", "");
            }

            if (crossStreet != null && crossStreet.length() > 0) {
                // A cross street gets its own line prefixed with "* ". When it is empty, no blank
                // line is left.
                addressFormat = replacePart(addressFormat, "<CrossStreet>", "* " + crossStreet + "\n");
            } else {
                addressFormat = replacePart(addressFormat, "<CrossStreet>", "");
            }

            if (cityPart != null && cityPart.length() > 0) {
                // The city part takes its own line above the postcode and city.
                addressFormat = replacePart(addressFormat, "<CityPart>", cityPart + "\n");
            } else {
                addressFormat = replacePart(addressFormat, "<CityPart>", "");
            }

            if (postalCode != null && postalCode.length() > 0) {
                addressFormat = replacePart(addressFormat, "<Postcode>", postalCode);
                // The separating space depends only on the postcode: "10115 Berlin" with one, just
                // "Berlin" without.
                addressFormat = replacePart(addressFormat, "<SpaceCityCode>", " ");
            } else {
                addressFormat = replacePart(addressFormat, "<Postcode>", "");
                addressFormat = replacePart(addressFormat, "<SpaceCityCode>", "");
            }

            if (city != null && city.length() > 0) {
                addressFormat = replacePart(addressFormat, "<City>", city);
            } else {
                addressFormat = replacePart(addressFormat, "<City>", "");
            }

            // State is used only when it has non-blank text and differs from the city ignoring
            // case. Otherwise the country fills <State>; for example, state "Wien" with city
            // "Wien" shows the country instead.
            if (state != null && state.trim().length() > 0 && !state.equalsIgnoreCase(city)) {
                if (showCountry) {
                    // This gives, for example, "AT - Tirol". A code missing from the country list
                    // leaves " - Tirol".
                    addressFormat = replacePart(addressFormat, "<State>", getCountrySymbol(countryISO) + " - " + state);
                } else {
                    addressFormat = replacePart(addressFormat, "<State>", state);
                }
            } else if (country != null) {
                addressFormat = replacePart(addressFormat, "<State>", country);
            } else {
                addressFormat = replacePart(addressFormat, "<State>", "");
            }

            // trim removes leading and trailing spaces and line breaks left by empty placeholders.
            // Blank lines inside the text remain.
            addrStr.append(addressFormat.trim());

        } else {
            // Fallback layout is "postcode city\nstreet houseNumber". City, street and house
            // number are checked only for null, so empty defaults still add the line break and the
            // space.
            if (postalCode != null && postalCode.trim().length() > 0) {
                addrStr.append(postalCode);
                addrStr.append(DELIMITER);
            }
            if (city != null) {
                addrStr.append(city);
            }
            if (street != null) {
                addrStr.append(LF);
                addrStr.append(street);
                if (houseNumber != null) {
                    addrStr.append(DELIMITER);
                    addrStr.append(houseNumber);
                }
            }
        }

        return addrStr.toString();
    }
}
