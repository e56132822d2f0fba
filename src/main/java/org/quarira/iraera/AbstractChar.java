/*
 * Base for characters that move on a map kept in map units (screen pixels divided by zoom). Each
 * `move` steps by velocity, turns the velocity inward, scaled by `wall`, at map edges, then either
 * marks a hit when within half this character's image size of `ref`, or accelerates toward `ref`
 * by `ref`'s power. Zoom, map size and `wall` are static and shared by every character, set
 * through `setMap`.
 */
package org.quarira.iraera;

import java.applet.Applet;
import java.awt.Graphics;
import java.awt.Image;

/*
 * 抽象キャラクタークラス
 */

public class AbstractChar{

	static double zoom = 0.1;	//マップズーム
	static double width = 6400;	//マップ幅
	static double height = 6400;//マップ高さ
	static double wall = 0.5;	//壁の跳ね返り係数

	private Applet app;	//イメージ用アプレット
	private Image img;	//キャラクター画像
	private int wid;	//画像幅
	private int hig;	//画像高さ
	private double pow;	//引力係数
	
	protected AbstractChar ref;	//対象キャラクター
	
	/**
	 * In map units; `getX` multiplies by zoom. At zoom 0.5, a screen x of 100 is stored as 200.
	 */
	protected double px;	//駒座標X(スクリーン座標/zoom)
	protected double py;	//駒座標Y
	protected double vx;	//移動ベクタX
	protected double vy;	//移動ベクタY
	
	protected boolean hit;
	
	protected boolean debug;

	public AbstractChar(Applet applet,AbstractChar target
		,Image img,double abspow){

		this.app = applet;
		this.ref = target;
		this.img = img;
		if(img!=null){
			wid = img.getWidth(applet);
			hig = img.getHeight(applet);
		}
		pow = abspow;
		py = 0;
		px = 0;
		vx = 0;
		vy = 0;
		hit = false;
		debug = false;
		
	}

	public static void setMap(double azoom,int width,int height,double awall){
		zoom = azoom;
		// Map size is in map units: a width of 640 at zoom 0.5 gives 1280.
		AbstractChar.width= width / zoom;
		AbstractChar.height = height / zoom;
		wall = awall;
	}

	public double getPower(){
		return pow;
	}
	public int getX(){
		return (int)(px*zoom);
	}
	public int getY(){
		return (int)(py*zoom);
	}
	/**
	 * Converts the screen position to map units and clears velocity and hit.
	 */
	public void setPosition(int x,int y){
		py =y/zoom;
		px =x/zoom;
		vx = 0;
		vy = 0;
		hit = false;
	}

	public void move(){
		py += vy;
		px += vx;

		// Position is not clamped; an out-of-bounds character keeps going until the reversed
		// velocity brings it back.
		if(py<0){
			vx *= wall;
			vy = Math.abs(vy)*wall;
		}
		if(px<0){
			vx = Math.abs(vx)*wall;
			vy *= wall;
		}
		if(py>height){
			vx *= wall;
			vy = -Math.abs(vy)*wall;
		}
		if(px>width){
			vx =-Math.abs(vx)*wall;
			vy *= wall;
		}

		double x = ref.px - px;
		double y = ref.py - py;
		// The hit box uses this character's own image. A 32-pixel-wide image at zoom 0.5 gives ±32
		// map units.
		double w = 0.5*wid/zoom;
		double h = 0.5*hig/zoom;
		if(Math.abs(x)<w && Math.abs(y)<h){
			hit = true;
		}else{	//引力計算
			
			//対象キャラの真ん中を基準
			double d = Math.sqrt(x*x+y*y);
			double pow = ref.getPower();
			// Adds the target's power along the unit vector toward it, so the pull has the same
			// size at any distance.
			vx += pow*x/d;
			vy += pow*y/d;
			
		}

	}
	
	public boolean isHit(){
		return hit;
	}

	public void draw(Graphics g){
		if(img!=null){
			// Converts to screen coordinates and centres the image on the position.
			int x = (int)(zoom*px)-wid/2;
			int y = (int)(zoom*py)-hig/2;
			g.drawImage(img,x,y,app);
		}
	}

}
