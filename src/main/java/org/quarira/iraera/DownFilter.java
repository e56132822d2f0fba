/*
 * Darkens an image by halving each RGB channel of every pixel while keeping its alpha byte
 * unchanged.
 */
package org.quarira.iraera;

import java.awt.image.RGBImageFilter;

/**
 * 画像を暗くするフィルタクラス(アルファ値はそのまま)
 */

public class DownFilter extends RGBImageFilter{

	public DownFilter(){
		canFilterIndexColorModel = true;
	}

	public int filterRGB(int x,int y,int rgb){
		return (rgb & 0xff000000) | ((rgb >> 1) & 0x7f7f7f);
	}

}
