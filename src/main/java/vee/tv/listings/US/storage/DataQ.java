package vee.tv.listings.US.storage;

/**
 * Pairs one bookmark's Position and Channel as strings. Both are null until set.
 */
public class DataQ {

	String mPosition;
	String mChannel;
	
	/**
	 * @return the mPosition
	 */
	public String getmPosition() {
		return mPosition;
	}
	/**
	 * @return the mChannel
	 */
	public String getmChannel() {
		return mChannel;
	}
	/**
	 * @param mPosition the mPosition to set
	 */
	public void setmPosition(String mPosition) {
		this.mPosition = mPosition;
	}
	/**
	 * @param mChannel the mChannel to set
	 */
	public void setmChannel(String mChannel) {
		this.mChannel = mChannel;
	}
	
}
