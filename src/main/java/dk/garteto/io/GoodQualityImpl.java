/*
 * Fixed IOQuality that reports good, non-specific, not-limited quality; DefaultIOItem shares one
 * instance of it.
 */
package dk.garteto.io;

class GoodQualityImpl implements IOQuality {
	public boolean isQualityGood() {
		return true;
	}
	public int getQuality () {
		return QUALITY_GOOD;
	} 
	public int getSubStatus() {
		return GOOD_NON_SPECIFIC;
	}   
	public int getLimitField() {
		return LIMIT_NOT_LIMITED;
	}   
}
