/*
 * Contract for views that show, hide, report a menu type and expose a matrix scale.
 */
package com.pelbevio.common.widget;

public interface ViewBaseAction {
	public final static int NO_MENU = 1;
	public final static int HAS_MENU = 2;
	public void show();
	public void hide();
	public int getType();
	float getMatrixScale();
}
