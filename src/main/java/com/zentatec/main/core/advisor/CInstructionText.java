/*
 * Expands a raw advice instruction into final text held in a mutable buffer. Construction runs
 * init, which rewrites the buffer in a fixed order: <key> tags from the instruction-tag map, then
 * <key> tags from the distance-string map, then $a*b$ products, then bare numeric distances in
 * curly and round brackets, rounded for the unit system. The static helpers turn a count of metres
 * into rounded metre/kilometre or yard/mile text, with a mode constant choosing bare,
 * unit-suffixed or display form. After construction, AppendL and RemoveTagCharactersL edit the
 * same buffer in place.
 */
package com.zentatec.main.core.advisor;

import com.zentatec.main.util.StringUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

final class CInstructionText {

    /**
     * Display mode: always a unit suffix, one decimal for miles, miles from half a mile up, and no
     * 900 cap on metres or yards.
     */
    public static final int EDisplay = 0x02;

    /**
     * Adds the unit suffix; whole miles are printed as a double, e.g. "3.0mls".
     */
    protected static final int EValueMeasure = 0x01;

    /**
     * Bare rounded number, e.g. "400" rather than "400m".
     */
    protected static final int EValue = 0x00;

    private static final double KMetresToMilesConversionFactor = 0.0006214;

    private static final double KMetresToYardsConversionFactor = 1.0936;

    private static final char KCharOpenRoundedBracket = '(';

    private static final char KCharCloseRoundedBracket = ')';

    private static final char KCharOpenCurlyBracket = '{';

    private static final char KCharCloseCurlyBracket = '}';

    private static final String KLitIn = "in";

    private static final char KCharDollar = '$';

    private static final char KCharMultiply = '*';

    private static final char KLTTag = '<';

    private static final char KGTTag = '>';

    public final StringBuffer iInstructionText;

    CInstructionText(String iInstructionString, TDistanceUnit iDistanceUnit, HashMap distancesAsString,
            CInstructionTags instructionTags) {
        iInstructionText = new StringBuffer(iInstructionString);
        init(iDistanceUnit, distancesAsString, instructionTags);
    }

    CInstructionText(StringBuffer iInstructionString, TDistanceUnit iDistanceUnit, HashMap distancesAsString,
            CInstructionTags instructionTags) {
        // A new buffer is filled from the argument, so init never edits the caller's buffer.
        iInstructionText = new StringBuffer(iInstructionString.length());
        iInstructionText.append(iInstructionString);
        init(iDistanceUnit, distancesAsString, instructionTags);

    }

    /**
     * Major unit codes 1, 3 and 5 are converted to miles, and every other code to kilometres;
     * below the large-unit threshold, MinorUnitText writes metres or yards.
     */
    public static StringBuffer GetRoundedDistanceStringLC(int aDistance, int aMode, TDistanceUnit indistanceUnit) {

        if (indistanceUnit.iMajorUnit == 0 || indistanceUnit.iMajorUnit == 2
                || indistanceUnit.iMajorUnit == 4) {
            // For codes 0, 2 and 4, distances from 1000 to 10000 m drop to whole thousands, so
            // 2345 becomes 2000 and later reads "2.0km" rather than "2.3km".
            if (aDistance > 999 && aDistance < 10001)
                aDistance = ((aDistance / 1000) * 1000);
        }

        StringBuffer text = new StringBuffer(16);

        if (indistanceUnit.iMajorUnit == 1 || indistanceUnit.iMajorUnit == 3
                || indistanceUnit.iMajorUnit == 5) {
            // Example: 5000 m is about 3.107 miles, giving "3.1mls" in EDisplay, "3.0mls" in
            // EValueMeasure and "3" in EValue; EDisplay stops using yards at half a mile, the
            // other modes at one mile.
            double miles = KMetresToMilesConversionFactor * aDistance;
            if (miles < (aMode == EDisplay ? 0.5 : 1.0)) {// below the threshold
                // show metres/yards
                text = MinorUnitText(text, aDistance, aMode, indistanceUnit);
            } else if (miles <= 10.0) {

                if (aMode == EValue) {
                    text.append((int) miles);

                } else {
                    if (aMode == EDisplay)
                        text.append(Double.toString(((int) (miles * 10)) / 10.0));
                    else
                        text.append(Double.toString((int) miles));
                    text.append("mls");
                }

            } else {
                text.append((int) miles);
                if (aMode != EValue)
                    text.append("mls");
            }

        } else {
            if (aDistance < 1000) { // less than km show in metres
                text = MinorUnitText(text, aDistance, aMode, indistanceUnit);

            } else if (aDistance < 10000) // one decimal of a kilometre
            {

                if (aMode == EValue) {
                    text.append(aDistance / 1000);
                } else {
                    // Truncating division keeps one decimal: 2345 gives 23, then 2.3.
                    text.append(Double.toString(((aDistance / 100)) / 10.0));
                    text.append("km");
                }
            } else { // whole kilometres
                text.append(aDistance / 1000);
                if (aMode != EValue)
                    text.append("km");
            }
        }
        return text;
    }

    /**
     * Minor unit codes 9, 7 and 11 are converted to yards, and other codes stay in metres; outside
     * EDisplay, both are capped at 900 before rounding.
     */
    protected static StringBuffer MinorUnitText(StringBuffer text, int aDistance, int aMode,
            TDistanceUnit indistanceUnit) {

        if (indistanceUnit.iMinorUnit == 9 || indistanceUnit.iMinorUnit == 7
                || indistanceUnit.iMinorUnit == 11) {
            double yards = KMetresToYardsConversionFactor * aDistance;
            if (aMode != EDisplay && yards > 900) {
                yards = 900;
            }

            // Below 200 yards (tested after cutting to tens), tens are kept, otherwise hundreds;
            // EDisplay always keeps hundreds. 150 m is 164.04 yd, giving "160yd"; 500 m is 546.8
            // yd, giving "500yd".
            if (aMode == EDisplay || ((int) (yards / 10)) * 10 >= 200) {
                text.append(((int) (yards / 100)) * 100);
                if (aMode != EValue) {
                    text.append("yd");
                }
            } else {
                text.append(((int) (yards / 10)) * 10);
                if (aMode != EValue) {
                    text.append("yd");
                }
            }

        } else {
            if (aMode != EDisplay && aDistance > 900) // cap at 900m unless displayed
            {
                aDistance = 900;
            }
            // Example: 156 m gives "150m", 456 m gives "400m", and 1200 m outside EDisplay is
            // capped to "900m".
            if (aDistance < 200) {

                text.append(((aDistance) / 10) * 10);
                if (aMode != EValue)
                    text.append('m');

            } else if (aDistance < 1000) {

                text.append((((aDistance / 100)) * 100));
                if (aMode != EValue)
                    text.append('m');
            }
        }

        return text;
    }

    /**
     * After trimming, rebuilds the text in two passes: first over tokens split at curly brackets,
     * then over that result split at round brackets. A lone token is kept as is, empty tokens are
     * dropped, numeric tokens are rounded as metres and other text is copied; only the
     * round-bracket pass puts brackets back around a converted number.
     */
    protected static void ReplaceDistancesL(StringBuffer aInstruction, TDistanceUnit inDistanceUnit,
            HashMap distancesAsString) {

        if (aInstruction.length() != 0) {
            StringUtils.trim(aInstruction);
            Vector<String> v = TAdviceTokenParser.CollectTokensLC(aInstruction.toString(),
                    KCharOpenCurlyBracket, KCharCloseCurlyBracket);
            int tokens = v.size();
            aInstruction.setLength(0);
            if (tokens == 1)
                aInstruction.append(v.elementAt(0));
            else {
                String lTokenString = v.elementAt(0);

                for (int i = 0; i < tokens; i++) {
                    lTokenString = v.elementAt(i);
                    int len = lTokenString.length();
                    if (len != 0) {
                        // A token counts as prefixed when its lower-case form contains "in" and it
                        // has at least four characters; the digits are then read from index 3, so
                        // "in 500" yields "500".
                        boolean lHasPrefix = (lTokenString.toLowerCase().indexOf(KLitIn) >= 0)
                                && (len >= (KLitIn.length() + 2));
                        String lTokenStringCand = (lHasPrefix) ? lTokenString.substring(KLitIn.length() + 1)
                                : lTokenString;

                        if (StringUtils.isNumeric(lTokenStringCand)) {
                            if (lHasPrefix) {
                                StringBuffer text = GetRoundedDistanceStringLC(Integer.parseInt(lTokenStringCand),
                                        EValueMeasure, inDistanceUnit);
                                // The unit text, e.g. "400m", is used as a key into the distance
                                // map; a mapped value replaces it, otherwise the unit text itself
                                // is kept.
                                String distanceString = (String) distancesAsString.get(text.toString());
                                if (distanceString != null)
                                    aInstruction.append(distanceString);
                                else
                                    aInstruction.append(text.toString());
                            } else {
                                StringBuffer text = GetRoundedDistanceStringLC(Integer.parseInt(lTokenStringCand),
                                        EValue, inDistanceUnit);
                                aInstruction.append(text.toString());
                            }

                        } else
                            aInstruction.append(lTokenString);
                    }
                }
            }

            String lTokenString;

            Vector<String> v2 = TAdviceTokenParser.CollectTokensLC(aInstruction.toString(),
                    KCharOpenRoundedBracket, KCharCloseRoundedBracket);
            int tokens2 = v2.size();
            aInstruction.setLength(0);
            if (tokens2 == 1)
                aInstruction.append(v2.elementAt(0));
            else {
                lTokenString = v2.elementAt(0);

                for (int i = 0; i < tokens2; i++) {
                    lTokenString = v2.elementAt(i);
                    if (lTokenString.length() != 0) {

                        if (StringUtils.isNumeric(lTokenString)) {

                            // Example: token 1500 with major unit code 0 becomes "(1)", because
                            // EValue keeps neither the decimal nor the unit.
                            StringBuffer d = GetRoundedDistanceStringLC(Integer.parseInt(lTokenString),
                                    EValue, inDistanceUnit);
                            aInstruction.append(KCharOpenRoundedBracket);
                            aInstruction.append(d.toString());
                            aInstruction.append(KCharCloseRoundedBracket);

                        } else
                            aInstruction.append(lTokenString);
                    }
                }
            }
        }
    }

    /**
     * Splits the text at '$' and replaces each token of the form number*number with the product
     * truncated to int, e.g. "12*3" gives "36"; other tokens are copied, and the buffer is rebuilt
     * only when tokens come back.
     */
    private void ReplaceMultiplicationsL() {
        Vector<String> v = TAdviceTokenParser.CollectTokensLC(iInstructionText.toString(),
                KCharDollar, KCharDollar);
        int tokens = v.size();
        if (tokens != 0) {
            iInstructionText.setLength(0);
            for (int i = 0; i < tokens; i++) {
                int idx = v.elementAt(i).indexOf(KCharMultiply);

                if (idx == -1) {
                    iInstructionText.append(v.elementAt(i));

                } else {

                    String slenString = v.elementAt(i).substring(0, idx);
                    if (StringUtils.isNumeric(slenString)) {

                        double lLenght = Double.parseDouble(slenString);
                        String slenWidth = v.elementAt(i).substring(idx + 1);

                        if (StringUtils.isNumeric(slenWidth)) {

                            double lWidth = Double.parseDouble(slenWidth);

                            int lArea = (int) (lLenght * lWidth);

                            iInstructionText.append(Integer.toString(lArea));

                        } else
                            iInstructionText.append(v.elementAt(i));

                    } else
                        iInstructionText.append(v.elementAt(i));
                }

            }

        }
    }

    /**
     * Each sweep replaces every <key> occurrence for each key with that key's value. Sweeps repeat
     * until one changes nothing, so a value that holds another key's tag is expanded too, whatever
     * the iteration order.
     */
    static void ReplaceTagsL(StringBuffer aInstruction, HashMap tags) {
        boolean replaceTagProccessed = true;
        while (replaceTagProccessed) {
            replaceTagProccessed = false;
            Set keys = tags.keySet();
            for (Iterator i = keys.iterator(); i.hasNext();) {
                String key = (String) i.next();

                // index points one past the '<', so 0 means not found; the key and both of its
                // brackets are deleted before the value is inserted.
                int index = aInstruction.indexOf(KLTTag + key + KGTTag) + 1;
                // replace <key> occurrences until no enclosed match remains
                while (index > 0 && index + key.length() < aInstruction.length() && aInstruction.charAt(index - 1) == KLTTag
                        && (aInstruction.charAt(index - 1 + key.length() + 1)) == KGTTag) {
                    aInstruction.delete(index - 1, (index - 1 + key.length() + 2));
                    aInstruction.insert(index - 1, tags.get(key));
                    replaceTagProccessed = true;
                    index = aInstruction.indexOf(KLTTag + key + KGTTag) + 1;
                }

            }
        }
    }

    private void init(TDistanceUnit aDistanceUnit, HashMap distancesAsString, CInstructionTags instructionTags) {

        // Empty text skips every step. Tags come first so their values can supply products and
        // numbers; products are computed before ReplaceDistancesL, so a product left as a
        // bracketed number is then rounded as a distance.
        if (iInstructionText.length() != 0) {
            // 1) replace all tags
            // 2) replace multiplications
            // 3) replace distances with and without braces
            ReplaceTagsL(iInstructionText, instructionTags);
            ReplaceTagsL(iInstructionText, distancesAsString);
            ReplaceMultiplicationsL();
            ReplaceDistancesL(iInstructionText, aDistanceUnit, distancesAsString);

        }
    }

    /**
     * Appended text gets none of the processing done in init.
     */
    final void AppendL(String aText) {

        iInstructionText.append(aText);
    }

    final void RemoveTagCharactersL() {
        // Walks from the end so that each deletion only shifts characters already checked; for
        // example, "(5)#" becomes "5".
        int i = iInstructionText.length() - 1;
        while (i >= 0) {
            char c = iInstructionText.charAt(i);

            if (c == '(' || c == ')' || c == '[' || c == ']' || c == '#' || c == '^' || c == '@' || c == '\u00a7') {
                iInstructionText.deleteCharAt(i);
            }
            i--;
        }
    }

}
