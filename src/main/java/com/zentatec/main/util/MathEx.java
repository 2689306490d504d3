package com.zentatec.main.util;

/**
 * MathEx provides accurate, quick to calc mathematic functions
 */

public final class MathEx {
    /**
     * Equals ln(0.5); _log adds it once for each factor of two removed while scaling.
     */
    private static final double LOGdiv2       = -0.6931471805599453;
    public static final double  KHalfPi       = Math.PI / 2.0;

    public static final int     HALF_CIRCLE   = 180;
    public static final int     FULL_CIRCLE   = 360;
    public static final int     QUARTER_CIRCLE 	= FULL_CIRCLE / 4;
    public static final int 	THREE_QUARTERS_CIRCLE = QUARTER_CIRCLE * 3; 	

    /**
     * Holds sin of each whole degree from 0 to 89, indexed by degree; 90 is not in the table and
     * sin handles it on its own.
     */
    private static final double[] SINMAP      = initSinTable(QUARTER_CIRCLE);

    /**
     * calculates log (iterative) for values in (0, 1]
     * @param x
     * 
     * @return result
     */
    private static final double _log(double x) {
        // Callers pass only values in (0, 1); log turns larger values into their reciprocal first.
        if (x > 0) {
            int er = 0;
            // scale x into (0.5, 1] by powers of two
            while (x > 0 && x <= 1.0) {
                x *= 2;
                er++;
            }
            // The loop stops one doubling past 1, so this undoes it: x ends in (0.5, 1] and er
            // counts the doublings kept. Example: 0.25 doubles to 2.0 three times, then x = 1.0
            // and er = 2, so the result is 0 + 2 * ln(0.5) = -1.386.
            x /= 2;
            er--;

            // ln x = 2 * (y + y^3/3 + y^5/5 + ...) with y = (x-1)/(x+1). For x in (0.5, 1], |y| is
            // at most 1/3, and the odd terms up to y^49 are summed.
            double y = (x - 1) / (x + 1);
            final double y2 = y * y;
            double r = 0;

            long id = 1;
            while (id < 50) {
                r += y / id;
                y *= y2;
                id += 2;
            }
            r *= 2;
            for (int i = 0; i < er; i++) {
                r += LOGdiv2;
            }
            return r;
        } else {
            return Double.NaN;
        }
    }

    /**
     * calculates arccos
     * 
     * @param x
     *            a value between -1 and 1
     * 
     * @return arccos(x)
     */
    public static final double acos(final double x) { return KHalfPi - asin(x); }

    /**
     * calculates arcsin
     * 
     * @param x
     *            a value between -1 and 1
     * @return arcsin(x)
     */
    public static final double asin(final double x) {
        // Out-of-range input throws instead of returning NaN.
        if (Math.abs(x) > 1.0) { throw new ArithmeticException("Bad Input"); }
        if (x == 0.0) {
            return 0.0;
        } else {
            // asin is odd, so the value is computed for |x| and the sign restored afterwards.
            final boolean isNegative = x < 0.0;
            final double a = Math.abs(x);
            final double s = KHalfPi - Math.sqrt(1.0d - a) * ((((0.00864881d * a - 0.03575563d) * a + 0.08466649d) * a - 0.2141245d) * a + 1.57078784d);
            if (isNegative) return -s;
            else return s;
        }
    }

    /**
     * calculates arctg 
     * 
     * @param x
     *            all values allowed
     * 
     * @return arctg(x)
     */
    public static final double atan(final double x) {
        // Uses atan(x) = asin(x / sqrt(1 + x*x)). For finite x the ratio lies inside (-1, 1), so
        // the range check in asin does not throw here.
        return asin(x / Math.sqrt(1.0 + x * x));
    }

    /**
     * calculates atan2
     * 
     * @param y
     * 
     * @param x
     * 
     * @return atan2
     */
    public static final double atan2(final double y, final double x) {
        final double result;
        if (x > 0.0) {
            result = atan(y / x);
        } else if (x < 0.0) {
            final double d;
            if (y >= 0.0) {
                d = Math.PI;
            } else {
                d = -Math.PI;
            }
            result = d + atan(y / x);
        } else if (x == 0.0 && y == 0.0) {
            throw new ArithmeticException("Bad Input");
        } else {
            result = (y >= 0.0 ? Math.PI : -Math.PI) / 2;
        }
        return result;
    }

    /**
     * calculates cos (using degree)
     * 
     * @param angle
     *            in degree
     * 
     * @return cos(angle)
     */
    public static double cos(int angle) {
        // cos(a) = sin(90 - a); only whole degrees are supported.
        return sin(QUARTER_CIRCLE - angle);
    }

    /**
     * converts degree to rad
     * 
     * @param x
     * 
     * @return converted value
     */
    public static final double degreeToRad(final double x) { return x * (Math.PI / 180.0); }

    /**
     * calculates exp
     * 
     * @param x
     * 
     * @return result
     */
    public static final double exp(final double x) {
        if (x == 0.0) { return 1; } else {
            final boolean negative = x < 0.0;
            final double v = negative ? -x : x;

            // Sums the Taylor series of e^|x| through |x|^48/48!. For a negative x the reciprocal
            // is returned, which avoids adding alternating-sign terms.
            double term = v / 1;
            double expv = 1.0;
            long id = 2;
            while (id < 50) {
                expv += term;
                term = term * v / id;
                id++;
            }

            if (negative) return 1.0 / expv;
            else
                return expv;
        }
    }

    /**
     * initialization function 
     * 
     * @param indexCount
     * 
     * @return the init table
     */
    private static double[] initSinTable(final int indexCount) {
        final double[] sinMap = new double[indexCount];
        // With 90 entries each step is one degree in radians, so entry i is sin(i degrees).
        final double step = (Math.PI / 2) / indexCount;
        double current = 0.0;
        for (int i = 0; i < indexCount; i++) {
            sinMap[i] = Math.sin(current);
            current += step;
        }
        return sinMap;
    }

    /**
     * checks whether a int is even or odd
     * 
     * @param a
     * 
     * @return true if even
     */
    public static final boolean isEven(final int a) { return (a % 2) == 0; }

    /**
     * checks whether a double is in a expected scale 
     * @param value
     * @param lowerBound
     * @param topBound
     * 
     * @return the adjusted value
     */
    public static final double limit(final double value, final double lowerBound, final double topBound) {
        // A NaN value fails both comparisons and is returned unchanged.
        return value < lowerBound ? lowerBound : (value >= topBound ? topBound : value);
    }

    /**
     * Returns the natural logarithm of a double value
     * 
     * @param value
     *            whose log is to be returned
     * @return the natural logarithm or NaN if arg <= 0.0
     */
    public static final double log(final double value) {
        if (value > 0) {
            if (value == 1.0) {
                return 0.0;
            } else if (value > 1.0) {
                return -_log(1.0 / value);
            } else {
                return _log(value);
            }
        } else {
            // Zero, negative values and NaN all give NaN.
            return Double.NaN;
        }
    }

    /**
     * Returns the value of the first arguments raised to the power of the second arg
     * 
     * @param base
     * @param exp
     * @return result
     */
    public static final double pow(double base, final double exp) {
        // Branch order matters. Base 0 is checked before exp 0, so pow(0, 0) and pow(0, negative)
        // both return 0. Base 1 returns 1 for any exponent, NaN included.
        if (base == 0.0) base = 0.0;
        else if (base == 1.0) {
            base = 1.0;
        } else if (exp == 0.0) {
            base = 1.0;
        } else if (exp == 1.0) {
        } else {
            // Integer exponents use repeated multiplication, |exp| - 1 products, so the cost grows
            // with |exp|. A negative exponent takes the reciprocal: pow(2, -3) builds 8 and
            // returns 0.125.
            final long aexp = (long) Math.floor(exp);
            if (exp == aexp) {
                final boolean negative = exp < 0.0;
                double b = base;
                long ex = 1;
                while (ex < (negative ? -aexp : aexp)) {
                    b *= base;
                    ex++;
                }

                base = (negative ? 1.0 / b : b);
            } else if (base > 0.0) {
                base = exp(log(base) * exp);
            } else {
                base = Double.NaN;
            }
        }
        return base;
    }

    /**
     * calculates distance in 2D (without sqrt)
     * 
     * @param a
     *            start x-value
     * @param b
     *            start y-value
     * @param c
     *            destination x-value
     * @param d
     *            destination y-value
     * 
     * @return the calculated value
     */
    public static final double quadDist(final double a, final double b, final double c, final double d) {
        final double dx = a - c;
        final double dy = b - d;
        return dx * dx + dy * dy;
    }

    /**
     * converts rad to degree
     * 
     * @param x
     * 
     * @return the converted value
     */
    public static final double radToDegree(final double x) { return x * (180.0 / Math.PI); }

    /**
     * rounds the incoming double value
     * 
     * @param a value
     * 
     * @return the incoming value rounded
     */
    public static final double round(final double a) {
        final boolean isNegative = a < 0.0;
        // Rounds half away from zero: 2.5 gives 3, -2.5 gives -3, 2.4 gives 2.
        final double result = (long) (Math.abs(a) + 0.5);
        return (isNegative ? -result : result);
    }

    /**
     * Rounds a double to a digit precision 
     * 
     * @param d the value to convert
     * @param digit
     * 
     * @return d rounded to given digit
     */
    public static double round(double d, int digit) {
        int factor = (int) MathEx.pow(10, digit);
        // round returns a double, so this is a floating-point division. Example: round(3.14159, 2)
        // uses factor 100, rounds 314.159 to 314 and returns 3.14.
        return MathEx.round(factor * d) / factor;
    }

    /**
     * calculates sin (using degree)
     * 
     * @param angle
     *            in degree
     * @return sin(angle)
     */
    public static double sin(int angle) {
        boolean negative = false;
        // Java's % keeps the sign of the dividend, so -210 stays -210. The sign is recorded and
        // the magnitude used, since sin(-a) = -sin(a). Example: sin(-210) shifts 210 to 30, reads
        // 0.5, negates twice and returns 0.5.
        angle = angle % FULL_CIRCLE;
        if (angle < 0) {
            negative = true;
        }
        angle = Math.abs(angle);
        double result;
        if (angle == 0 || angle == HALF_CIRCLE) {
            result = 0;
        } else {
            boolean beyond = false;
            if (angle > HALF_CIRCLE) {
                beyond = true;
            }
            if (beyond) {
                // sin(a) = -sin(a - 180) for a in (180, 360).
                angle -= HALF_CIRCLE;
            }
            if (angle > QUARTER_CIRCLE) {
                // Mirrors about 90 using sin(a) = sin(180 - a); for example, 120 reads entry 60.
                angle = QUARTER_CIRCLE - (angle - QUARTER_CIRCLE);
                result = SINMAP[angle];
            } else if (angle == QUARTER_CIRCLE) {
                result = 1;
            } else {
                result = SINMAP[angle];
            }
            if (beyond) {
                result = -result;
            }
            if (negative) {
                result = -result;
            }
        }
        return result;
    }
}
