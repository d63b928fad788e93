/*
 * Lets a displayable be switched to another state given as an int.
 */
package net.cyvovia.display;

public interface LCStatefulDisplayable
{
	public void changeState(int nextState);
}
