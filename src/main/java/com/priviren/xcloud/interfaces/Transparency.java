/*
 * Pairs a getter and a setter for an int transparency value.
 */
package com.priviren.xcloud.interfaces;

/**
 * A view whose transparency can be read and set.
 */
public interface Transparency {
	public int getTransparency();
	public void setTransparency(int transparency);
}
