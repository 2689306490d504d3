/*
 * Holds one route direction code, starting as EDirInvalid, and tests or names it. Set stores any
 * int. Each predicate compares iValue with one code, Name turns a code into its label, and
 * toString names the current value.
 */
package com.zentatec.main.core.advisor;

final class TRouteDirection
{
	/**
	 * Codes 0 to 7 each have a label in Name; EDirInvalid and any other value map to an empty
	 * string.
	 */
	final static int EDirInvalid = -1;
	final static int EDirLeft = 0;
	final static int EDirRight = 1;
	final static int EDirStraightAhead = 2;
	final static int EDirSlightLeft = 3;
	final static int EDirHardLeft = 4;
	final static int EDirSlightRight = 5;
	final static int EDirHardRight = 6;
	final static int EDirUTurn = 7;

	private static String KLitDirectionLeft = "Left";
	private static String KLitDirectionRight = "Right";
	private static String KLitDirectionStraightAhead = "StraightAhead";
	private static String KLitDirectionSlightLeft = "SlightLeft";
	private static String KLitDirectionHardLeft = "HardLeft";
	private static String KLitDirectionSlightRight = "SlightRight";
	private static String KLitDirectionHardRight = "HardRight";
	/**
	 * Spelled "Uturn"; this is the exact text Name returns for EDirUTurn.
	 */
	private static String KLitDirectionUTurn = "Uturn";

	int iValue;

	TRouteDirection()
	{
		iValue = EDirInvalid;
	}

	static String Name(int aValue)
	{
		String zRet;
		switch (aValue)
		{
			case EDirLeft:
				zRet = KLitDirectionLeft;
				break;

			case EDirRight:
				zRet = KLitDirectionRight;
				break;

			case EDirStraightAhead:
				zRet = KLitDirectionStraightAhead;
				break;

			case EDirSlightLeft:
				zRet = KLitDirectionSlightLeft;
				break;

			case EDirHardLeft:
				zRet = KLitDirectionHardLeft;
				break;

			case EDirSlightRight:
				zRet = KLitDirectionSlightRight;
				break;

			case EDirHardRight:
				zRet = KLitDirectionHardRight;
				break;

			case EDirUTurn:
				zRet = KLitDirectionUTurn;
				break;

			default:
				zRet = "";
				break;
		}
		return zRet;
	}

	final boolean HardLeft()
	{
		return iValue == EDirHardLeft;
	}

	final boolean HardRight()
	{
		return iValue == EDirHardRight;
	}

	final boolean Left()
	{
		return iValue == EDirLeft;
	}

	final boolean Right()
	{
		return iValue == EDirRight;
	}

	/**
	 * There is no range check, so a value outside the codes makes every predicate false and
	 * toString empty.
	 */
	final void Set(int aValue)
	{
		iValue = aValue;
	}

	final boolean SlightLeft()
	{
		return iValue == EDirSlightLeft;
	}

	final boolean SlightRight()
	{
		return iValue == EDirSlightRight;
	}

	/**
	 * Straight ahead
	 *
	 * @return <code>true</code> straight ahead
	 */
	final boolean StraightAhead()
	{
		return iValue == EDirStraightAhead;
	}

	final boolean UTurn()
	{
		return iValue == EDirUTurn;
	}

	@Override
	public final String toString()
	{
		return Name(iValue);
	}
}
