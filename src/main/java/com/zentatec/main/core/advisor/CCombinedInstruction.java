/*
 * Builds one instruction that says the first advice, then a connecting phrase taken from the
 * string map, then the next instruction. The base constructor produces the first advice's text and
 * sounds. The phrase's text and sounds are then appended, followed by aInstruction1 through
 * AppendL, but only when the base instruction is valid and the type allows combining.
 */
package com.zentatec.main.core.advisor;

import com.zentatec.main.core.simulation.SysLogFile;

import java.util.HashMap;

final class CCombinedInstruction
        extends CInstruction {

    boolean iCombinedText;

    // Implementation of a CCombinedInstruction object which will combine the current CInstruction action and the next CInstruction object in one
    CCombinedInstruction(
            CMetaAdvice aInstruction0,
            CInstruction aInstruction1,
            boolean aUseShortInstruction,
            int aType,
            boolean aLeftDrive,
            TDistanceUnit aDistanceUnit,
            HashMap aStrMap) {
        // Type 2 is passed to the base class as type 1; every other type passes through unchanged.
        super(aInstruction0, aType != 2 ? aType : 1, aLeftDrive, aDistanceUnit, aStrMap, "");

        SysLogFile.getInstance().saveLogs("aType " + aType + " " + aInstruction0.iAnalyzerInfo.iModule);

        // Combining happens for aType 0, 1 or 2 with any module, and for aType 3 only when the
        // analyser module is 4.
        iCombinedText = (((aInstruction0.iAnalyzerInfo.iModule == 4) &&
                ((aType == 3) ||
                        (aType == 1) ||
                        (aType == 2))) ||
                ((aType == 0) ||
                        (aType == 1) ||
                        (aType == 2)));
        SysLogFile.getInstance().saveLogs("aInstructionNext " + aInstruction1.Text() + " iCombinedText" + iCombinedText);
        if (iValid && iCombinedText) {
            // The short or the normal connecting literal is chosen; a missing key gives an empty
            // phrase. Tag characters are stripped before the phrase is appended between spaces.
            String str = (String) aStrMap.get(aUseShortInstruction ? KLitShortCA : KLitNormalCA);
            String next = str != null ? str : "";
            CInstructionTags tags = new CInstructionTags(aInstruction0, aDistanceUnit, "", aStrMap);
            CInstructionText cit = new CInstructionText(next, aDistanceUnit, aStrMap, tags);
            CInstructionSounds cis = new CInstructionSounds(cit, aStrMap);
            cit.RemoveTagCharactersL();

            iText.iInstructionText.append(' ');
            iText.iInstructionText.append(cit.iInstructionText);
            iText.iInstructionText.append(' ');

            // Add the sounds
            for (int k = 0; k < cis.Count(); ++k) {
                iSounds.AppendL(cis.Sound(k));
            }

            // The next instruction comes after the phrase and its sounds, so the spoken order
            // matches the text order.
            AppendL(aInstruction1);
        }
    }


    /**
     * Removes only the first distance tag, if there is one.
     */
    @Override
    final void GetNonParsedText() {
        // Check for string tag for 'distance'
        int j = iNonParsedText.indexOf(KLitDITag);
        if (j != -1) {
            iNonParsedText.delete(j, j + KLitDITag.length());
        }
    }
}
