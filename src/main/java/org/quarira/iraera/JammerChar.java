/*
 * Character that chases its target with power 0.0, so it exerts no pull.
 */
package org.quarira.iraera;

import java.applet.Applet;
import java.awt.Image;

/**
 * ジャマモンスターキャラクタクラス
 */

public class JammerChar extends AbstractChar{

	public JammerChar(Applet applet,AbstractChar target,Image img){
		super(applet,target,img,0.0);
	}

}
