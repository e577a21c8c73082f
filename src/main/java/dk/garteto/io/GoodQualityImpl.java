package dk.garteto.io;

class GoodQualityImpl implements IOQuality {
	public boolean isQualityGood() {
		return true;
	}
	public int getQuality () {
		return 3;
	} 
	public int getSubStatus() {
		return 0;
	}   
	public int getLimitField() {
		return 0;
	}   
}
