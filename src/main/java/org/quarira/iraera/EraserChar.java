/*
 * Character that chases its target and lends its own power, 0.5 by default, to any character
 * targeting it.
 */
package org.quarira.iraera;

import java.applet.Applet;
import java.awt.Image;

/**
 * 消しゴムキャラクタクラス
 */

public class EraserChar extends AbstractChar{

	public EraserChar(Applet applet,AbstractChar target,Image img){
		super(applet,target,img,0.5);
	}

	public EraserChar(Applet applet,AbstractChar target,Image img
		,double abspow){
		super(applet,target,img,abspow);
	}

}
