package de.ixnovo.DataItems;

/**
 * One-character flag whose internal and external form are both "X" for true and a blank for false.
 */
public final class B2DataElementBooleanItem extends B2DataElementItem {
	
	private boolean myContent;
	
public B2DataElementBooleanItem() {
	super();
	intLen = 1;
	myContent = false;
}


/**
 *  @param b boolean
 */
public B2DataElementBooleanItem(boolean b) {
	this();
	setContent(b);
}


public void setTrue() {
	setContent(true);
}


public void setFalse() {
	setContent(false);
}


/**
 *  @return boolean
 */
public boolean isTrue() {
	return myContent;
}


/**
 *  @return boolean
 */
public boolean isFalse() {
	return !myContent;
}


/**
 *  @param S java.lang.String
 */
public void fromInternalString(String S) {

	/*
	 * jede 0 wird als false gewertet
	 */
	 S = S.trim();
	 // After trimming, only "0" or an empty string reads as false. Any other text, such as "N",
	 // reads as true, and a blank " " trims to empty and reads as false.
	 if ( S.equals("0") || (S.equals("")))
		 myContent = false;
	 else
		 myContent = true;
}


/**
 *  @param b boolean
 */
public void setContent(boolean b) {
	myContent = b;
}


/**
 *  @return boolean
 */
public boolean getContent() {
	return myContent;
}


/**
 *  @param S java.lang.String
 */
public void fromExternalString(String S) {
	fromInternalString(S);
}


/**
 *  @return java.lang.String
 */
public String toExternalString() {
	return toInternalString();
}


/**
 *  @return java.lang.String
 */
public String toInternalString() {
	if (myContent)
		return "X";
	else 
		return " ";
}


/**
 *  @return boolean
 */
public boolean isContentEmpty() {
	// A false flag counts as having no content.
	return !myContent;
}


/**
 *  @param di B2DataItem
 */
public void copyFrom(B2DataItem di) {
	// Items of any other type are ignored without changing this item.
	if (di instanceof B2DataElementBooleanItem) {
		B2DataElementBooleanItem b2i = (B2DataElementBooleanItem)di;
		super.copyFrom(b2i);
		setContent(b2i.getContent());	
	}
}
}
