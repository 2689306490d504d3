package com.zentatec.main.core.advisor;

import com.zentatec.main.core.simulation.SysLogFile;
import com.zentatec.main.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

/**
 * sound generation from instruction class
 */
final class CInstructionSounds {

	private final StringBuffer iInstructionText = new StringBuffer();

	private final ArrayList<String> iSounds = new ArrayList<String>(16);

	CInstructionSounds(CInstructionText instructionText, HashMap localData) {
		if (instructionText.iInstructionText.length() != 0) {
			iInstructionText.setLength(0);
			iInstructionText.append(instructionText.iInstructionText);
			// Walking backwards lets deleteCharAt remove '^' and '@' without shifting characters
			// not yet visited.
			for (int i = iInstructionText.length() - 1; i >= 0; i--) {
				char character = iInstructionText.charAt(i);
				switch (character) {
				case '^':
					// fall through to the next 'case'
				case '@': {
					iInstructionText.deleteCharAt(i);
					break;
				}
				default:
					break;
				}
			}
			// handle road names before distances section
			SplitRoadNamesL(localData);
			// Works on the text already rewritten by SplitRoadNamesL.
			SplitDistancesL(localData);
			// handle all sounds
			CollectSoundsL();
		}
	}

	/**
	 * Method for collect road sounds
	 */
	private void CollectSoundsL() {
		if (iInstructionText.length() != 0) {
			String text = iInstructionText.toString();
			// Each "[...]" pair yields one trimmed sound, and empty pairs are skipped. For
			// example, "go [left] [ ]" gives only "left". A '[' with no closing ']' ends the
			// collection.
			for (int markerStart = text.indexOf((int) '['), markerEnd; markerStart != -1; markerStart = text.indexOf((int) '[', markerEnd + 1)) {
				markerEnd = text.indexOf((int) ']', markerStart);
				if (markerEnd == -1) {
					return;
				}
				String sound = text.substring(markerStart + 1, markerEnd).trim();
				if (sound.length() != 0) {
					iSounds.add(sound);
				}
			}
		}
	}

	/**
	 * Method for splitting the distances string
	 * 
	 * @param localData
	 *            localized dictionary
	 */
	private void SplitDistancesL(HashMap localData) {
		if (iInstructionText.length() != 0) {
			StringUtils.trim(iInstructionText);

			Vector<String> distancesList;
			distancesList = TAdviceTokenParser.CollectTokensLC(iInstructionText.toString(), KCharOpenRoundedBracket, KCharCloseRoundedBracket);
			int count = distancesList.size();
			// A single token is kept as is, without number splitting. With no tokens at all, the
			// text ends up empty, whereas SplitRoadNamesL keeps it.
			if (count == 1) {
				iInstructionText.setLength(0);
				iInstructionText.append(distancesList.elementAt(0));
			} else {
				iInstructionText.setLength(0);
				String token;

				for (int i = 0; i < count; ++i) {
					token = distancesList.elementAt(i);
					if (token.length() != 0) {
						// check if it is a number or just a word
						if (StringUtils.isNumeric(token)) {
							// Only the last token gets the localized "closed" word appended.
							iInstructionText.append(SplitTokensLC(token, false, i == count - 1, localData));
						} else {
							iInstructionText.append(token);
						}
					}
				}
			}
		}
	}

	/**
	 * Method for splitting the string of roads
	 * 
	 * @param localData
	 *            localized dictionary
	 */
	private void SplitRoadNamesL(HashMap localData) {
		if (iInstructionText.length() != 0) {
			StringUtils.trim(iInstructionText);
			Vector<String> roadsList;
			// collects the tokens based on the open '#' and the close '#'
			roadsList = TAdviceTokenParser.CollectTokensLC(iInstructionText.toString(), KCharSharp, KCharSharp);

			int count = roadsList.size();
			// Without any '#' tokens the text is left unchanged.
			if (count == 0) {
				return;
			}

			if (count == 1) {
				iInstructionText.setLength(0);
				iInstructionText.append(roadsList.elementAt(0));
			} else {
				iInstructionText.setLength(0);
				String token;
				for (int i = 0; i < count; ++i) {
					token = roadsList.elementAt(i);
					// tokens shorter than two characters are dropped
					if (token.length() >= 2) {
						// tokens starting with a letter are split into sounds
						if (Character.isLetter(token.charAt(0))) {
							SysLogFile.getInstance().saveLogs("CINSTRUCTION SOUNDS " + token + " " + (i == count - 1));
							StringBuffer splitToken = SplitTokensLC(token, true, i == count - 1, localData);
							iInstructionText.append(splitToken.toString());
						} else {
							iInstructionText.append(token);
						}
					}
				}
			}
		}
	}

	/**
	 * Method for splitting the route tokens
	 * 
	 * @param inputText
	 *            input route
	 * @param roadToken
	 *            true if split road token
	 * @param lastToken
	 *            true if last token
	 * @param localData
	 *            localized dictionary
	 * @return split route
	 */
	protected static StringBuffer SplitTokensLC(String inputText, boolean roadToken, boolean lastToken, HashMap localData) {
		// Leading separators are skipped, and every other non-digit before the first digit becomes
		// its own "[c]" sound. The digits then form a lookup key: '0' stays, and 1 to 9 become 'x'
		// for roads or 'z' for distances. Each 'y' in the localized value is replaced by the next
		// non-zero digit. For example, road "A105" gives " [A]" and key "x0x", and a value "[y]
		// [y]" becomes "[1] [5]".
		int length = inputText.length();
		StringBuffer resultBuffer = new StringBuffer(length + 32);
		if (length == 0) {
			return resultBuffer;
		}

		int index1 = 0;
		int length2;

		length2 = inputText.length();

		index1 = 0;
		for (; index1 < length2; ++index1) {
			char character = inputText.charAt(index1);
			if (character == ' ' || character == '-' || character == '+' || character == '*' || character == '/' || character == 0xD || character == 0xA) {
				continue;
			}
			// check if digit
			if (Character.isDigit(character)) {
				break;
			}
			// else it is a special character so put it between square brackets
			resultBuffer.append(" [");
			resultBuffer.append(character);
			resultBuffer.append(']');
		}

		StringBuffer foundDigits = new StringBuffer(length);
		// index1 now points at the first digit, or at the end when there is none.
		String digitPart = inputText.substring(index1);

		// identify the digits
		char checkChar;
		length2 = digitPart.length();
		for (index1 = 0; index1 < length2; ++index1) {
			if ((digitPart.charAt(index1) >= 0x31) && (digitPart.charAt(index1) <= 0x39)) {
				foundDigits.append(digitPart.charAt(index1));
				continue;
			}
			if (digitPart.charAt(index1) == '0') {
				continue;
			}
			// break as soon a non digit is found
			break;
		}

		// road tokens use 'x' as placeholder for non-zero digits, distances use 'z'
		int searchChar = roadToken ? 0x78 : 0x7A;

		// build the lookup key from the digit pattern
		StringBuffer foundCharacters = new StringBuffer(length);
		length2 = digitPart.length();
		for (int index2 = 0; index2 < length2; ++index2) {
			if (digitPart.charAt(index2) == '0') {
				foundCharacters.append('0');
				continue;
			}
			if ((digitPart.charAt(index2) >= 0x31) && (digitPart.charAt(index2) <= 0x39)) {
				foundCharacters.append((char) searchChar);
				continue;
			}
			break;
		}

		// search for non parsed text
		String nonParsedText = (String) localData.get(foundCharacters.toString());
		foundCharacters.setLength(0);
		if (nonParsedText != null) {
			foundCharacters.append(nonParsedText);
		}

		// parse it char by char and replace 'y'
		int index3 = 0;
		int index4 = 0;
		length2 = foundCharacters.length();
		for (index4 = 0; index4 < length2; ++index4) {
			checkChar = foundCharacters.charAt(index4);
			if (checkChar == 'y' || checkChar == 'Y') {
				// Replacing one character with one character keeps length2 valid. The value must
				// hold no more 'y' than there are non-zero digits.
				foundCharacters.delete(index4, index4 + 1);
				foundCharacters.insert(index4, foundDigits.toString().substring(index3, index3 + 1));
				++index3;
			}
		}

		resultBuffer.append(foundCharacters.toString());

		// index1 was left by the digit scan at the first non-digit, so any trailing text becomes
		// one extra bracketed sound.
		if (index1 < digitPart.length()) {
			resultBuffer.append('[');
			resultBuffer.append(digitPart.substring(index1));
			resultBuffer.append(']');
		}
		StringUtils.trim(resultBuffer);
		if (!lastToken) {
			return resultBuffer;
		}

		// check if it is the last token to profit for the 'closed' keyword
		String value = (String) localData.get(KLitClosed);
		SysLogFile.getInstance().saveLogs("CINSTRUCTION SOUNDS " + value);
		String closed;
		// Falls back to "geschlossen" when the key is missing or blank.
		if (value == null || value.trim().length() <= 0) {
			closed = KLitGeschlossen;
		} else {
			closed = value;
		}

		// replace the closing bracket of the last sound with the 'closed' word and a closing
		// bracket; without a last sound there is nothing to close
		if (resultBuffer.length() == 0 || resultBuffer.charAt(resultBuffer.length() - 1) != KCharCloseSquareBracket) {
			return resultBuffer;
		}
		resultBuffer.delete(resultBuffer.length() - 1, resultBuffer.length());
		resultBuffer.append(' ');
		resultBuffer.append(closed);
		resultBuffer.append(']');

		return resultBuffer;

	}

	/**
	 * Appends sound to list
	 * 
	 * @param sound
	 *            sound text
	 */
	final void AppendL(String sound) {
		iSounds.add(sound);
	}

	/**
	 * Gets sounds size
	 * 
	 * @return sounds size
	 */
	final int Count() {
		return iSounds.size();
	}

	/**
	 * Method for getting the sound at the given index.
	 * 
	 * @param index
	 *            sound index into internal sound list
	 * @return sound at the given index within internal list
	 */
	final String Sound(int index) {
		return iSounds.get(index);
	}

	private static final char KCharOpenSquareBracket = '[';

	private static final char KCharCloseSquareBracket = ']';

	private static final char KCharOpenRoundedBracket = '(';

	private static final char KCharCloseRoundedBracket = ')';

	private static final char KCharSharp = '#';

	private static String KLitClosed = "closed";

	private static String KLitGeschlossen = "geschlossen";

};
