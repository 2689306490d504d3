package com.zentatec.main.core.advisor;

import java.util.HashMap;

/**
 * Class for handling special tags from the instruction text.
 */
final class CInstructionTags extends HashMap {

	private static String KLitDirectionStraightAhead = "StraightAhead";

	private static String KLitNextDirection = "next_direction";

	private static String KLitRouteNumber = "RN";

	private static String KLitExitNumber = "exit_number";

	private static String KLitAdviceA2b = "Advice2b for next action";

	private static String KLitDI = "DI";

	private static String KLitDistanceOfNextAction = "distance_of_next_action";

	private static String KLitDistance1 = "distance1";

	private static String KLitDistance2 = "distance2";

	private static String KLitDistance3 = "distance3";

	private static String KLitFollowDistance = "follow_distance";

	private static String KLitPriority = "Priority";

	private static String KLitPriorityNextDirection = "priority_next_direction";

	private static String KLitStreetType = "StreetType";

	private static String KLitDIOnto = "DI_onto";

	private static String KLitDIStay = "DI_stay";

	private static String KLitFollowKilometers = "FollowKilometres";

	private static String KLitFollowMiles = "FollowMiles";

	private static String KLitRoadA = "A";

	private static String KLitRoadB = "B";

	private static String KLitRoadS = "S";

	/**
	 * Constructor for the instruction tags.
	 * 
	 * @param advice
	 *            the advice which owns this instruction.
	 * @param distanceUnit
	 *            metric or imperial system
	 * @param adviceType
	 *            A2b advice text for the next action
	 * @param localData
	 *            language to use
	 */
	public CInstructionTags(CMetaAdvice advice, TDistanceUnit distanceUnit, String adviceType, HashMap localData) {

		// Maps tag names to the values substituted into the instruction text.
		super(16);
		// NextDirectionTag
		String key2 = TRouteDirection.Name(advice.iAnalyzerInfo.iDirection);
		String directionValue = (String) localData.get(key2);
		if (directionValue == null) {
			directionValue = "";
		}
		put(KLitNextDirection, directionValue);

		// NextDirectionPriorityTag
		directionValue = (String) localData.get(new StringBuffer(32).append(KLitPriority).append(key2).toString());
		if (directionValue != null) {
			put(KLitPriorityNextDirection, directionValue);
		}

		// RouteNumberTag and DITag when route number exist
		if (advice.iAnalyzerInfo.iRouteNumber.length() != 0) {
			String diValue;
			// The DI tag uses the "onto" form when the route number differs from the previous one
			// and the "stay" form when it is the same. It is left out when that text is missing,
			// and empty when there is no route number.
			if (!advice.iAnalyzerInfo.iRouteNumber.equals(advice.iAnalyzerInfo.iPrevRouteNumber)) {
				diValue = (String) localData.get(KLitDIOnto);
			} else {
				diValue = (String) localData.get(KLitDIStay);
			}
			if (diValue != null) {
				put(KLitDI, diValue);
			}
		} else {
			put(KLitDI, "");
		}
		put(KLitRouteNumber, advice.iAnalyzerInfo.iRouteNumber);

		// ExitNumberTag
		int x = advice.iAnalyzerInfo.iExitNumber;
		// Negative exit numbers and distances are reported as 0.
		if (x < 0) {
			x = 0;
		}
		String tmpStr = Integer.toString(x);
		put(KLitExitNumber, tmpStr);

		// DistanceOfNextActionTag
		x = advice.iCrossingInfoDistanceToAdvice;
		if (x < 0) {
			x = 0;
		}
		tmpStr = Integer.toString(x);
		put(KLitDistanceOfNextAction, tmpStr);

		// FollowDistanceTag
		String followDistance;
		// check distance system
		if ((distanceUnit.iMajorUnit == 0) || (distanceUnit.iMajorUnit == 2) || (distanceUnit.iMajorUnit == 4)) {
			// kilometers
			followDistance = (String) localData.get(KLitFollowKilometers);
		} else {
			// miles
			followDistance = (String) localData.get(KLitFollowMiles);
		}

		if (followDistance != null) {
			put(KLitFollowDistance, followDistance);
		}

		switch (advice.iAnalyzerInfo.iStreetType) {
		// only two street types are mapped to A and B, all others are S
		case 14:
			put(KLitStreetType, KLitRoadA);
			break;
		case 15:
			put(KLitStreetType, KLitRoadB);
			break;

		default:
			put(KLitStreetType, KLitRoadS);
			break;
		}

		put(KLitDistance1, Integer.toString(advice.iDistance1));
		put(KLitDistance2, Integer.toString(advice.iDistance2));
		put(KLitDistance3, Integer.toString(advice.iDistance3));

		// AdvInstructionTextTag
		put(KLitAdviceA2b, adviceType);

	}

	/**
	 * Constructor for the instruction tags which are used for idle instructions.
	 * 
	 * @param advice
	 *            the advice which owns this instruction.
	 * @param distanceUnit
	 *            metric or imperial system
	 * @param localizationMap
	 *            language to use
	 */
	public CInstructionTags(CMetaAdvice advice, TDistanceUnit distanceUnit, HashMap localizationMap) {
		super(16);
		// Idle instructions carry only the next-direction tag, always set to straight ahead or
		// empty.
		String value = (String) localizationMap.get(KLitDirectionStraightAhead);
		if (value == null) {
			value = "";
		}
		put(KLitNextDirection, value);
	}
};
