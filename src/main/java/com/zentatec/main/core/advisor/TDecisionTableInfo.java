/*
 * Holds a module code and a set of attribute codes, and maps them to string literals by variable
 * name. The caller sets iModule to one of the EModule codes and fills the i* attribute fields with
 * EValue codes. GetValue then takes a variable name, picks the field that the current module
 * answers for, and uses it as an index into iValues to return a literal such as "Yes" or "Left".
 * GetModuleName does the same for iModule through iModules. HashKey and AppendHashKey turn the
 * same codes into one string key, and toString lists them as readable text.
 */
package com.zentatec.main.core.advisor;

final class TDecisionTableInfo
{
	/**
	 * Value codes; each one is the index of its literal in iValues, so they must stay 0 to
	 * EValueLast-1 with no gaps for the constructor to fill every slot.
	 */
	static final int EValueYes = 0;
	static final int EValueNo = 1;
	static final int EValueTrue = 2;
	static final int EValueFalse = 3;
	static final int EValueLeft = 4;
	static final int EValueRight = 5;
	static final int EValueStraightAhead = 6;
	static final int EValueHighway = 7;
	static final int EValueConnectingHighway = 8;
	static final int EValueSimpleFork = 9;
	static final int EValueMultipleFork = 10;
	static final int EValueHigher = 11;
	static final int EValueLower = 12;
	static final int EValueEqual = 13;
	static final int EValueA = 14;
	static final int EValueB = 15;
	static final int EValueS = 16;
	static final int EValueLastItemOfRouteResult = 17;
	static final int EValueISIsPartOfDS = 18;
	static final int EValueTSIsPartOfRoundabout = 19;
	static final int EValueOtherOSArePartsOfDS = 20;
	static final int EValueApproaching = 21;
	/**
	 * Sizes iValues at 22; adding a value code requires raising this.
	 */
	private static final int EValueLast = 22;
	/**
	 * Module codes index iModules and select the case in GetValue.
	 */
	static final int EModuleDestination = 0;
	static final int EModuleUTurn = 1;
	static final int EModuleLeavingHighway = 2;
	static final int EModuleIgnoreJunction = 3;
	static final int EModuleHighwayCrossings1 = 4;
	static final int EModuleHighwayCrossings2 = 5;
	static final int EModuleRoundabouts = 6;
	static final int EModuleGeometricSetting1 = 7;
	static final int EModuleGeometricSetting2 = 8;
	static final int EModuleGeometricSetting3 = 9;
	static final int EModulePriorityStreet = 10;
	static final int EModuleBifurcation = 11;
	static final int EModuleLookLikeBifurcation = 12;
	static final int EModuleTStreet = 13;
	static final int EModuleIdleTime = 14;
	static final int EModuleDriverRequest = 15;
	/**
	 * Sizes iModules at 16; it is not itself a module, so GetModuleName gives an empty string for
	 * it.
	 */
	static final int EModuleLast = 16;
	static final int EModuleInvalid = -1;
	/**
	 * Equal to Integer.MIN_VALUE; it matches no case in GetValue, so it yields an empty string
	 * there and in GetModuleName.
	 */
	public static final int EModuleUndefined = -2147483648;
	/**
	 * Names returned by GetModuleName, stored in iModules by the constructor.
	 */
	private static String KLitModuleDestination = "Destination";
	private static String KLitModuleUTurn = "UTurn";
	private static String KLitModuleLeavingHighway = "LeavingHighway";
	private static String KLitModuleIgnoreJunction = "IgnoreJunction";
	private static String KLitModuleHighwayCrossings1 = "HighwayCrossings1";
	private static String KLitModuleHighwayCrossings2 = "HighwayCrossings2";
	private static String KLitModuleRoundabouts = "Roundabouts";
	private static String KLitModuleGeometricSetting1 = "Geometric_Setting_1";
	private static String KLitModuleGeometricSetting2 = "Geometric_Setting_2";
	private static String KLitModuleGeometricSetting3 = "Geometric_Setting_3";
	private static String KLitModulePriorityStreet = "Priority_Manoeuvre";
	private static String KLitModuleBifurcation = "Bifurcation";
	private static String KLitModuleLookLikeBifurcation = "Look_Like_Bifurcation";
	private static String KLitModuleTStreet = "T_Street";
	private static String KLitModuleIdleTime = "IdleTime";
	private static String KLitModuleDriverRequest = "DriverRequest";
	/**
	 * Variable names that GetValue compares against with case-sensitive equals; any other name
	 * gives an empty string.
	 */
	private static String KLitKeyStreetType = "StreetType";
	private static String KLitKeyComparativeSIOfTS = "SI_Of_TS_Compared_To_Other_Streets";
	private static String KLitKeyRelativeDirection = "Relative_Direction_Of_TS";
	private static String KLitKeyTSIsStraightAhead = "Absolute_Direction_Of_TS_Is_StraightAhead";
	private static String KLitKeyForkType = "ForkType";
	private static String KLitKeyDestinationType = "Kind_Of_Approaching_Destination";
	private static String KLitKeyAngleOfTSIsWithinGS1Range = "Angle_Of_TS_Is_Within_GS1Range";
	private static String KLitKeyAngleOfTSIsWithinGS2Range = "Angle_Of_TS_Is_Within_GS2Range";
	private static String KLitKeyBifurcation = "Bifurcation";
	private static String KLitKeyTSType = "Kind_Of_TS";
	private static String KLitKeyTSHasBiggerAngleToSAD = "TS_Has_Bigger_Angle_To_SAD";
	private static String KLitKeyTSIsSlipRoad = "TS_Is_SlipRoad";
	private static String KLitKeyOSIsSlipRoad = "Other_Street_Is_SlipRoad";
	private static String KLitKeyTSIsPriorityStreet = "TS_Is_PriorityStreet";
	private static String KLitKeyTSIsPartOfRoundabout = "TS_Is_Part_Of_Roundabout";
	private static String KLitKeyDrivingSide = "DrivingSide_Of_Road";
	private static String KLitKeyDeadEnd = "TS_Is_DeadEndStreet";
	private static String KLitKeyRNChanges = "RN_Changes";
	private static String KLitKeyDistanceMoreThanRange = "IsDistanceMoreThanRange";
	/**
	 * Literals returned for the value codes, stored in iValues by the constructor.
	 */
	private static String KLitValueYes = "Yes", KLitValueNo = "No", KLitValueTrue = "True", KLitValueFalse = "False";
	private static String KLitValueLeft = "Left", KLitValueRight = "Right", KLitValueStraightAhead = "StraightAhead";
	private static String KLitValueHighway = "Highway", KLitValueConnectingHighway = "ConnectingHighway";
	private static String KLitValueSimpleFork = "Simple_Fork", KLitValueMultipleFork = "Multiple_Fork";
	private static String KLitValueHigher = "Higher", KLitValueLower = "Lower", KLitValueEqual = "Equal";
	private static String KLitValueA = "A", KLitValueB = "B", KLitValueS = "S";
	private static String KLitValueLastItemOfRouteResult = "Last_Item_Of_Route_Result";
	private static String KLitValueISIsPartOfDS = "IS_Is_Part_Of_DS";
	private static String KLitValueTSIsPartOfRoundabout = "TS_Is_Part_Of_Roundabout";
	private static String KLitValueOtherOSArePartsOfDS = "Other_OS_Part_Of_DS";
	private static String KLitValueApproaching = "Approaching";
	/**
	 * Attribute codes used as indexes into iValues; they start at 0, which reads as "Yes" until
	 * set, and a code outside 0 to 21 makes GetValue throw ArrayIndexOutOfBoundsException when its
	 * key is asked for.
	 */
	int iAngleOfTSIsWithinGS1Range, iAngleOfTSIsWithinGS2Range, iBifurcation;
	int iComparativeSIOfTS, iDeadEnd, iDestinationType, iDistanceMoreThanRange;
	int iDrivingSide, iForkType, iOSIsSlipRoad, iRNChanges;
	int iRelativeDirection, iStreetType;
	int iTSHasBiggerAngleToSAD;
	int iTSIsPartOfRoundabout, iTSIsPriorityStreet, iTSIsSlipRoad, iTSIsStraightAhead;
	int iTSType;
	/**
	 * Starting as EModuleInvalid makes GetValue and GetModuleName return empty strings until a
	 * module is set.
	 */
	int iModule = EModuleInvalid;
	/**
	 * Per-instance lookup arrays, filled by the constructor and never resized.
	 */
	final String iModules[] = new String[EModuleLast];
	final String iValues[] = new String[EValueLast];

	/**
	 * Stores each literal at the slot named by its constant, so the code-to-literal mapping lives
	 * only here; a constant added without a line here leaves a null slot.
	 */
	TDecisionTableInfo()
	{
		iModules[EModuleDestination] = KLitModuleDestination;
		iModules[EModuleUTurn] = KLitModuleUTurn;
		iModules[EModuleLeavingHighway] = KLitModuleLeavingHighway;
		iModules[EModuleIgnoreJunction] = KLitModuleIgnoreJunction;
		iModules[EModuleHighwayCrossings1] = KLitModuleHighwayCrossings1;
		iModules[EModuleHighwayCrossings2] = KLitModuleHighwayCrossings2;
		iModules[EModuleRoundabouts] = KLitModuleRoundabouts;
		iModules[EModuleGeometricSetting1] = KLitModuleGeometricSetting1;
		iModules[EModuleGeometricSetting2] = KLitModuleGeometricSetting2;
		iModules[EModuleGeometricSetting3] = KLitModuleGeometricSetting3;
		iModules[EModulePriorityStreet] = KLitModulePriorityStreet;
		iModules[EModuleBifurcation] = KLitModuleBifurcation;
		iModules[EModuleLookLikeBifurcation] = KLitModuleLookLikeBifurcation;
		iModules[EModuleTStreet] = KLitModuleTStreet;
		iModules[EModuleIdleTime] = KLitModuleIdleTime;
		iModules[EModuleDriverRequest] = KLitModuleDriverRequest;

		iValues[EValueYes] = KLitValueYes;
		iValues[EValueNo] = KLitValueNo;
		iValues[EValueTrue] = KLitValueTrue;
		iValues[EValueFalse] = KLitValueFalse;
		iValues[EValueLeft] = KLitValueLeft;
		iValues[EValueRight] = KLitValueRight;
		iValues[EValueStraightAhead] = KLitValueStraightAhead;
		iValues[EValueHighway] = KLitValueHighway;
		iValues[EValueConnectingHighway] = KLitValueConnectingHighway;
		iValues[EValueSimpleFork] = KLitValueSimpleFork;
		iValues[EValueMultipleFork] = KLitValueMultipleFork;
		iValues[EValueHigher] = KLitValueHigher;
		iValues[EValueLower] = KLitValueLower;
		iValues[EValueEqual] = KLitValueEqual;
		iValues[EValueA] = KLitValueA;
		iValues[EValueB] = KLitValueB;
		iValues[EValueS] = KLitValueS;
		iValues[EValueLastItemOfRouteResult] = KLitValueLastItemOfRouteResult;
		iValues[EValueISIsPartOfDS] = KLitValueISIsPartOfDS;
		iValues[EValueTSIsPartOfRoundabout] = KLitValueTSIsPartOfRoundabout;
		iValues[EValueOtherOSArePartsOfDS] = KLitValueOtherOSArePartsOfDS;
		iValues[EValueApproaching] = KLitValueApproaching;
	}

	/**
	 * Appends the codes as decimal text back to back with no separator, so the order of these
	 * calls fixes the key format; for example iModule EModuleInvalid adds "-1" between
	 * iTSIsStraightAhead and iTSType.
	 */
	public final void AppendHashKey(StringBuffer aHashKeyBuf)
	{
		aHashKeyBuf.append(iAngleOfTSIsWithinGS1Range);
		aHashKeyBuf.append(iAngleOfTSIsWithinGS2Range);
		aHashKeyBuf.append(iBifurcation);
		aHashKeyBuf.append(iComparativeSIOfTS);
		aHashKeyBuf.append(iDeadEnd);
		aHashKeyBuf.append(iDestinationType);
		aHashKeyBuf.append(iDistanceMoreThanRange);
		aHashKeyBuf.append(iDrivingSide);
		aHashKeyBuf.append(iForkType);
		aHashKeyBuf.append(iRNChanges);
		aHashKeyBuf.append(iRelativeDirection);
		aHashKeyBuf.append(iStreetType);
		aHashKeyBuf.append(iTSHasBiggerAngleToSAD);
		aHashKeyBuf.append(iTSIsPartOfRoundabout);
		aHashKeyBuf.append(iTSIsPriorityStreet);
		aHashKeyBuf.append(iTSIsStraightAhead);
		aHashKeyBuf.append(iModule);
		aHashKeyBuf.append(iTSType);
	}

	/**
	 * Returns an empty string for the negative codes (EModuleInvalid, EModuleUndefined) and for
	 * codes at or beyond EModuleLast.
	 */
	final String GetModuleName()
	{
		return iModule >= 0 && iModule < iModules.length ? iModules[iModule] : "";
	}

	/**
	 * Answers only the keys the current module uses: the switch picks the module, each branch
	 * compares aVariable with its key names and reads the matching field through iValues, and an
	 * unknown key or module leaves the empty string. For example, with iModule EModuleUTurn,
	 * "DrivingSide_Of_Road" and iDrivingSide 4, it returns "Left". aVariable must not be null for
	 * modules that test it, since equals is called on it.
	 */
	final String GetValue(String aVariable)
	{
		String value = "";
		switch (iModule)
		{
			// Explicit case for the starting module value; the result is the same as the default.
			case EModuleInvalid:
				value = "";
				break;

			case EModuleDestination:
				if (aVariable.equals(KLitKeyDestinationType))
					value = iValues[iDestinationType];
				break;

			case EModuleUTurn:
				if (aVariable.equals(KLitKeyDeadEnd))
					value = iValues[iDeadEnd];
				else if (aVariable.equals(KLitKeyDrivingSide))
					value = iValues[iDrivingSide];
				break;

			case EModuleLeavingHighway:
				if (aVariable.equals(KLitKeyRelativeDirection))
					value = iValues[iRelativeDirection];
				break;

			// No variables are answered for this module.
			case EModuleIgnoreJunction:
				break;

			case EModuleHighwayCrossings1:
				if (aVariable.equals(KLitKeyBifurcation))
				{
					value = iValues[iBifurcation];
					break;
				}
				if (aVariable.equals(KLitKeyTSType))
				{
					value = iValues[iTSType];
					break;
				}
				// other keys fall through to the next module

			case EModuleHighwayCrossings2:
				// Reached both for this module and from HighwayCrossings1, so
				// Relative_Direction_Of_TS is answered for both.
				if (aVariable.equals(KLitKeyRelativeDirection))
					value = iValues[iRelativeDirection];
				break;

			case EModuleRoundabouts:
				if (aVariable.equals(KLitKeyTSIsPartOfRoundabout))
					value = iValues[iTSIsPartOfRoundabout];
				break;

			// GeometricSetting1 and 2 differ only in which range flag they answer; both answer
			// SI_Of_TS_Compared_To_Other_Streets from iComparativeSIOfTS.
			case EModuleGeometricSetting1:
				if (aVariable.equals(KLitKeyAngleOfTSIsWithinGS1Range))
					value = iValues[iAngleOfTSIsWithinGS1Range];
				else if (aVariable.equals(KLitKeyComparativeSIOfTS))
					value = iValues[iComparativeSIOfTS];
				break;

			case EModuleGeometricSetting2:
				if (aVariable.equals(KLitKeyAngleOfTSIsWithinGS2Range))
					value = iValues[iAngleOfTSIsWithinGS2Range];
				else if (aVariable.equals(KLitKeyComparativeSIOfTS))
					value = iValues[iComparativeSIOfTS];
				break;

			case EModuleGeometricSetting3:
				if (aVariable.equals(KLitKeyTSIsStraightAhead))
					value = iValues[iTSIsStraightAhead];
				break;

			case EModulePriorityStreet:
				if (aVariable.equals(KLitKeyTSIsPriorityStreet))
					value = iValues[iTSIsPriorityStreet];
				else if (aVariable.equals(KLitKeyTSIsStraightAhead))
					value = iValues[iTSIsStraightAhead];
				else if (aVariable.equals(KLitKeyStreetType))
					value = iValues[iStreetType];
				break;

			case EModuleBifurcation:
				if (aVariable.equals(KLitKeyRelativeDirection))
					value = iValues[iRelativeDirection];
				else if (aVariable.equals(KLitKeyForkType))
					value = iValues[iForkType];
				break;

			case EModuleLookLikeBifurcation:
				if (aVariable.equals(KLitKeyComparativeSIOfTS))
				{
					value = iValues[iComparativeSIOfTS];
					break;
				}
				if (aVariable.equals(KLitKeyTSHasBiggerAngleToSAD))
				{
					value = iValues[iTSHasBiggerAngleToSAD];
					break;
				}
				if (aVariable.equals(KLitKeyTSIsSlipRoad))
				{
					value = iValues[iTSIsSlipRoad];
					break;
				}
				if (aVariable.equals(KLitKeyOSIsSlipRoad))
				{
					value = iValues[iOSIsSlipRoad];
					break;
				}
				// other keys fall through to the next module

			case EModuleTStreet:
				// Also reached from LookLikeBifurcation, so that module answers
				// Relative_Direction_Of_TS as well.
				if (aVariable.equals(KLitKeyRelativeDirection))
					value = iValues[iRelativeDirection];
				break;

			case EModuleDriverRequest:
				if (aVariable.equals(KLitKeyStreetType))
				{
					value = iValues[iStreetType];
					break;
				}
				if (aVariable.equals(KLitKeyDistanceMoreThanRange))
				{
					value = iValues[iDistanceMoreThanRange];
					break;
				}
				// other keys fall through to the next module

			case EModuleIdleTime:
				// Also reached from DriverRequest, so RN_Changes is answered for both modules.
				if (aVariable.equals(KLitKeyRNChanges))
					value = iValues[iRNChanges];
				break;

			// EModuleUndefined and any other unknown code land here and give an empty string.
			default:
				break;
		}
		return value;
	}

	/**
	 * Maps a value code directly to its literal, e.g. 13 gives "Equal"; codes at or above 22 give
	 * an empty string, and the index must not be negative.
	 */
	final String GetValueStringRepresentation(int anIndexKey)
	{
		return anIndexKey < iValues.length ? iValues[anIndexKey] : "";
	}

	/**
	 * Builds the key in a fresh buffer, so equal codes give equal strings.
	 */
	public final String HashKey()
	{
		StringBuffer strbuf = new StringBuffer();
		AppendHashKey(strbuf);
		return strbuf.toString();
	}

	@Override
	public final String toString()
	{
		// Lists iModule and the attribute fields as raw codes, not as their literals.
		return new StringBuffer("DecisionTableInfo( iModule=").append(iModule).append(
												", iStreetType=").append(iStreetType).append(
												", iBifurcation=").append(iBifurcation).append(
												", iRelativeDirection=").append(iRelativeDirection).append(
												", iComparativeSIOfTS=").append(iComparativeSIOfTS).append(
												", iTSIsStraightAhead=").append(iTSIsStraightAhead).append(
												", iForkType=").append(iForkType).append(
												", iDestinationType=").append(iDestinationType).append(
												", iAngleOfTSIsWithinGS1Range=").append(
												iAngleOfTSIsWithinGS1Range).append(
												", iAngleOfTSIsWithinGS2Range=").append(
												iAngleOfTSIsWithinGS2Range).append(
												", iTSType=").append(iTSType).append(
												", iTSHasBiggerAngleToSAD=").append(
												iTSHasBiggerAngleToSAD).append(
												", iTSIsPartOfRoundabout=").append(
												iTSIsPartOfRoundabout).append(
												", iTSIsPriorityStreet=").append(
												iTSIsPriorityStreet).append(
												", iDrivingSide=").append(iDrivingSide).append(
												", iDeadEnd=").append(iDeadEnd).append(
												", iRNChanges=").append(iRNChanges).append(
												", iDistanceMoreThanRange=").append(
												iDistanceMoreThanRange).append(" )").toString();
	}
}
