/*
 * Holds a chosen seat's row, number and server id; equality and hash use only the id, so a newly
 * built instance matches one already listed.
 */
package com.belnotro.android.ui.cinema;

public class CinemaSeat {
	
	public int row;
	public int number;
	public int id;

	@Override
	public boolean equals(Object o) {
		if (!( o instanceof CinemaSeat)) {
			return false;
		}
		CinemaSeat other = (CinemaSeat)o;
		if (this.id == other.id) {
			return true;
		}
		return false;
	}

	@Override
	public int hashCode() {
		final int prime = 37;
		int result = 17;
		result = prime * result + id;
		return result;
	}
}
