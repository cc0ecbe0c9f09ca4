/*
 * Holds integer codes that mark an object's kind, and every value here is distinct. Related kinds
 * sit near each other, such as the notch end variants at 1010 to 1015.
 */
package brinetro.object;

// Numeric identifiers for object types.
public class ObjectType 
{
	static public int NONE = 0;
	static public int NOTCH_FEATURE = 1000;
	static public int NOTCH_FEATURE_SLOT = 1002;
	/**
	 * The two bend marker codes are 10030 and 10031, outside the 1000 to 1100 span of the other
	 * notch codes.
	 */
	static public int NOTCH_BEND_MARKER = 10030;
	static public int NOTCH_BEND_MARKER_ENGRAVE = 10031;
	static public int NOTCH_FEATURE_END_OUTER = 1010;
	static public int NOTCH_FEATURE_END_INNER = 1011;
	static public int NOTCH_FEATURE_END_OUTER_FIRST = 1012;
	static public int NOTCH_FEATURE_END_OUTER_LAST = 1013;
	static public int NOTCH_FEATURE_END_INNER_FIRST = 1014;
	static public int NOTCH_FEATURE_END_INNER_LAST = 1015;
	static public int NOTCH_FEATURE_PIE_CUT = 1100;
	static public int PIE_CUT_TUBE = 8000;
	static public int ARC_TUBE_MESH = 500500;
	static public int DEBUG_OBJECT = 900000;
	
	/**
	 * Plate codes start at 1500000, and the bolt hole is one above the bolt-to-arc code.
	 */
	static public int PLATE_BOLT_TO_ARC = 1500000;
	static public int PLATE_BOLT_HOLE = 1500001;
}
