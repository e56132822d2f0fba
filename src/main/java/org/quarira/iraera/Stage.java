/*
 * Runs one erasing board: a body picture covered by a block layer, split into 16x16 cells, with an
 * off-screen background showing the current state. The usual order is the constructor, create,
 * optional addBody calls, createMap to find the block cells, init to reset and paint the
 * background, then erase per point and draw to paint. erase clears only the working copy mapTemp,
 * so init can restart from map.
 */
package org.quarira.iraera;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.ColorModel;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageProducer;
import java.awt.image.PixelGrabber;

public class Stage {
    private Applet app;
    private Eraser eraser;
    private int width, height;
    private double norma;
    private Image body;
    private Graphics gBody;
    private Image block;
    private Image bonus;
    private Image background;
    private Graphics gBackground;
    private int mapWid, mapHig, mapSize;
    private boolean map[];
    private boolean mapTemp[];
    private int blockCount;
    private int eraseCount;
    public static final int BLOCKWID = 16;
    public static final int BLOCKHIG = 16;

    public Stage(Applet app, Eraser eraser, double norma, int width, int height) {
	this.app = app;
	this.eraser = eraser;
	this.norma = norma;
	this.width = width;
	this.height = height;
	// Integer division drops leftover pixels: a width of 100 gives 6 columns, and the last 4
	// pixels belong to no cell.
	mapWid = width / BLOCKWID;
	mapHig = height / BLOCKHIG;
	mapSize = mapWid * mapHig;
	map = new boolean[mapSize];
	mapTemp = new boolean[mapSize];
	background = app.createImage(width, height);
	gBackground = background.getGraphics();
	blockCount = 0;
	eraseCount = 0;
    }

    public void create(Image b, Image blk, Image bns) {
	body = app.createImage(width, height);
	gBody = body.getGraphics();
	gBody.drawImage(b, 0, 0, app);
	block = blk;
	// A null bns leaves bonus unchanged; init later falls back to body when bonus is still null.
	if(bns!=null) bonus = bns;
    }

    public void addBody(Image b) {
	if(gBody!=null) gBody.drawImage(b, 0, 0, app);
    }

    // A cell is a block if any pixel of the block image inside it is not fully transparent.
    public void createMap() {
	int blkSize = BLOCKWID*BLOCKHIG;
	int[] pixels = new int [blkSize];
	blockCount = 0;
	int count = 0;
	PixelGrabber grabber;
	int ix, iy;
	int x, y;
	ColorModel model;
	for(iy=0,y=0;iy<mapHig;iy++,y+=BLOCKHIG) {
	    for(ix=0,x=0;ix<mapWid;ix++,x+=BLOCKWID,count++) {
		map[count] = false;
		if(block!=null) {
		    grabber = new PixelGrabber(block.getSource(), x, y, BLOCKWID, BLOCKHIG, pixels, 0, BLOCKWID);
		    try {
			grabber.grabPixels();
		    } catch(InterruptedException ie) {}
		    model = grabber.getColorModel();
		    for(int i=0;i<blkSize;i++) {
			// The grabber's color model reads the alpha; one non-transparent pixel is enough, so
			// the scan stops there.
			if(model.getAlpha(pixels[i])!=0) {
			    map[count] = true;
			    blockCount++;
			    break;
			}
		    }
		}
	    }
	}
    }

    public void init() {
	// Restores every cell before a new round, since erase changes only mapTemp.
	System.arraycopy(map, 0, mapTemp, 0, mapSize);
	if(bonus==null) bonus = body;
	gBackground.drawImage(body, 0, 0, app);
	gBackground.drawImage(block, 0, 0, app);
	// XOR mode outlines each block cell in colours inverted against what lies beneath.
	gBackground.setXORMode(Color.white);
	int ix, iy;
	int x, y;
	int count = 0;
	for(iy=0,y=0;iy<mapHig;iy++,y+=BLOCKHIG) {
	    for(ix=0,x=0;ix<mapWid;ix++,x+=BLOCKWID,count++) {
		if(map[count]) gBackground.drawRect(x, y, BLOCKWID, BLOCKHIG);
	    }
	}
	gBackground.setPaintMode();
	eraseCount = 0;
    }

    public boolean erase(int x, int y) {
	boolean hit = false;
	int ix = x / BLOCKWID;
	int iy = y / BLOCKHIG;
	int count = iy * mapWid + ix;
	// Division truncates toward zero, so x from -15 to -1 still maps to column 0.
	if(ix>=0&&ix<mapWid&&iy>=0&&iy<mapHig) {
	    hit = mapTemp[count];
	}
	if(hit) {
	    mapTemp[count] = false;
	    eraser.drawImage(gBackground, body, ix*BLOCKWID, iy*BLOCKHIG, app);
	    eraseCount++;
	}
	// Erasing 30 of 40 blocks gives 75.0, which meets a norma of 75. With no blocks, the count
	// test is true first.
	double tempNorma = 100.0 * eraseCount / blockCount;
	return eraseCount==blockCount||tempNorma>=norma;
    }

    public void drawBonus(Graphics g) {
	g.drawImage(bonus, 0, 0, app);
    }

    public void draw(Graphics g, boolean filter) {
	if(filter) {
	    // The filtered image is rebuilt from the background on every call.
	    ImageProducer p = new FilteredImageSource(background.getSource(), new DownFilter());
	    Image image = app.createImage(p);
	    g.drawImage(image, 0, 0, app);
	 } else {
	    g.drawImage(background, 0, 0, app);
	}
    }
}
