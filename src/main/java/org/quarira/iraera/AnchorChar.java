/*
 * Anchor with no target and an empty `move`, so it stays where `setPosition` puts it; its power,
 * 2.0 by default, pulls characters that target it.
 */
package org.quarira.iraera;

import java.applet.Applet;
import java.awt.Image;

/**
 * アンカーキャラクタクラス
 */

public class AnchorChar extends AbstractChar{

	public AnchorChar(Applet applet,Image img){
		super(applet,null,img,2.0);
	}

	public AnchorChar(Applet applet,Image img,double abspow){
		super(applet,null,img,abspow);
	}

	public void move(){
	}

}
