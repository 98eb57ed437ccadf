/*
 * Holds one row of list data: a number, an image reference, seven text values and an integer icon.
 * All values are set once in the constructor and only read back through getters, so an instance
 * does not change after it is built.
 */
package com.galmemex.jci.dalseojc;

public class ItemList {
	private String ListNum = null; 
	private String ListImage = null; 
	private String ListText1 = null; 
	private String ListText2 = null;
	private String ListText3 = null;
	private String ListText4 = null;
	private String ListText5 = null;
	private String ListText6 = null;
	private String ListText7 = null;
	
	private int ListIcon = 0;

	/**
	 * Values are stored as given, nulls included; nothing is checked here.
	 */
	public ItemList(String listNum, String listImage, String listText1, String listText2, 
			String listText3, String listText4, String listText5, String listText6, String listText7, int listIcon) {
		super();
		this.ListNum = listNum;
		this.ListImage = listImage;
		this.ListText1 = listText1;
		this.ListText2 = listText2;
		this.ListText3 = listText3;
		this.ListText4 = listText4;
		this.ListText5 = listText5;
		this.ListText6 = listText6;
		this.ListText7 = listText7;
		this.ListIcon = listIcon;
	}

	public String getListNum() {
		return ListNum;
	}

	public String getListImage() {
		return ListImage;
	}

	public String getListText1() {
		return ListText1;
	}

	public String getListText2() {
		return ListText2;
	}

	public String getListText3() {
		return ListText3;
	}

	public String getListText4() {
		return ListText4;
	}
	
	public String getListText5() {
		return ListText5;
	}

	public String getListText6() {
		return ListText6;
	}
	
	public String getListText7() {
		return ListText7;
	}
	
	public int getListIcon() {
		return ListIcon;
	}
}
