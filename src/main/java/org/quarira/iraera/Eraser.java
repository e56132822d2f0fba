/*
 * Redraws a rectangle of an image through a reusable pixel buffer. `drawImage` grabs the
 * width-by-height region at (x, y) into `pixels`, which the animated MemoryImageSource wraps.
 * `newPixels` then pushes the buffer into `image`, which is drawn back at the same position.
 */
package org.quarira.iraera;

import java.applet.Applet;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.ImageObserver;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;

/**
 * 消しゴムクラス
 */

public class Eraser{

	//消しゴムの大きさ(ピクセル単位)
	private int width;		//消しゴム幅
	private int height;		//消しゴム高さ
	private int size;		//消しゴムの大きさ

	/**
	 * Shared with `memory`, so filling this array changes `image` once `newPixels` is called.
	 */
	private int pixels[];	//消しゴム対象画像データ
	private MemoryImageSource memory;
	private Image image;

	public Eraser(Applet applet,int width, int height){

		this.width = width;
		this.height = height;
		size = width * height;
		pixels = new int[size];

		memory = new MemoryImageSource(
			width,height,
			pixels,0,width
		);
		memory.setAnimated(true);
		memory.setFullBufferUpdates(true);
		image = applet.createImage(memory);

	}

	public void drawImage(Graphics g,
		Image img,int x,int y,ImageObserver obj){
		
		PixelGrabber pg = new PixelGrabber(img,
			x,y,width,height,
			pixels,0,width);
		try{
			pg.grabPixels();
		}catch(InterruptedException e){
		}
		
		// Full-buffer updates are enabled, so the whole image is resent here.
		memory.newPixels();

		g.drawImage(image,x,y,obj);
		
	}

}
