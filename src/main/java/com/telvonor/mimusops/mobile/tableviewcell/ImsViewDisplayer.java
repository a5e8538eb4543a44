package com.telvonor.mimusops.mobile.tableviewcell;

/**
 *
 *	Displays the view matching a given action.
 *
 */
public interface ImsViewDisplayer
{
	public void displayView(int action);
	public void displayView(int action ,boolean finishFather);
	public void displayView(int action , Object[] elements);

}
