/*
 * Plain mutable pair of integer canvas coordinates.
 */
package net.torrario.avg.sinclient;

/**
 * キャンバス上の座標
 */
public class TPoint {
	public int x;
	public int y;

	public TPoint(int x, int y) {
		this.x = x;
		this.y = y;
	}
}
