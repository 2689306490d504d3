/*
 * Pairs a major and a minor distance unit code, chosen from the constants, for car, bike or
 * pedestrian in metric or imperial units.
 */
package com.zentatec.main.core.advisor;

public final class TDistanceUnit
{
	public static final int EKilometresCar = 0;
	public static final int EMilesCar = 1;
	public static final int EKilometresBike = 2;
	public static final int EMilesBike = 3;
	public static final int EKilometresPedestrian = 4;
	public static final int EMilesPedestrian = 5;
	public static final int EMetresCar = 6;
	public static final int EYardsCar = 7;
	public static final int EMetresBike = 8;
	public static final int EYardsBike = 9;
	public static final int EMetresPedestrian = 10;
	public static final int EYardsPedestrian = 11;
	int iMajorUnit;
	int iMinorUnit;

	public TDistanceUnit()
	{
		// The default is kilometres with metres, both for car.
		iMajorUnit = EKilometresCar;
		iMinorUnit = EMetresCar;
	}

	/**
	 * Stores both codes without checking that they are valid or of the same kind.
	 */
	public TDistanceUnit(int aMajorUnit, int aMinorUnit)
	{
		iMajorUnit = aMajorUnit;
		iMinorUnit = aMinorUnit;
	}
}
