/*
 * Runs the game one step per `run` call on an offscreen image that `draw` copies to the applet.
 * The characters must be set up in the order anchor, eraser, jammers, since each targets the one
 * before. `run` does nothing while `wait` is positive or `pause` is set; otherwise it dispatches
 * on `phase`, and most phases draw a message, set `pause` and choose the next phase. The sequence
 * is title, reset, stage start, main play, then clear and bonus, failed, or game over. A true
 * return means the offscreen screen changed.
 */
package org.quarira.iraera;

import java.applet.Applet;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.util.Vector;

/*
 * ゲーム本体クラス
 */

public class Game{

	private Applet app;			//親アプレット
	private Image title;		//タイトルイメージ
	private int maxLife;		//残機数
	private int width;			//プレイ画面の幅
	private int height;			//プレイ画面の高さ
	private Image screen;		//プレイ画面オフスクリーンイメージ
	private Graphics gScreen;	//プレイ画面オフスクリーン描画オブジェクト
	private int lineCount;		//文字表示行数
	private final int lineHeight=40;//文字表示一行分の高さ

	private int stage;		//現在ステージ
	private Vector stages;	//遊ぶステージ
	
	private Eraser eraser;	//消しゴム
	private AnchorChar anc;	//アンカーキャラ
	private EraserChar era;	//消しゴムキャラ
	private Vector jams;	//ジャマモンスキャラ
	
	private int phase;
	private int wait;
	/**
	 * Only `resume`, driven by the applet's mouse press, clears this.
	 */
	private boolean pause;
	private int life;
	
	public final int INIT=1;		//ステージ選択
	public final int RESET=2;		//駒の位置リセット
	public final int START=3;		//ゲームスタート
	public final int MAIN=4;		//メイン
	public final int CLEAR=5;		//ステージクリアー
	public final int BONUS=6;		//ボーナス
	public final int FAILED=7;		//失敗
	public final int GAMEOVER=8;	//ゲームオーバー

	public Game(Applet applet,Image title,int maxlife
		,int width,int height,double zoom){

		this.app = applet;
		this.title = title;
		this.maxLife = maxlife;
		this.width = width;
		this.height = height;
		screen = applet.createImage(width,height);
		gScreen = screen.getGraphics();

		lineCount = height / lineHeight;

		stage = 0;
		stages = new Vector();

		// The erase buffer takes Stage's block size, and the static map settings are set for all
		// characters with a bounce factor of 0.5.
		eraser = new Eraser(applet,Stage.BLOCKWID,Stage.BLOCKHIG);
		AbstractChar.setMap(zoom,width,height,0.5);

		jams = new Vector();

		phase = INIT;
		wait = 0;
		pause = false;

	}

	private Stage getStage(int n){
		// Returns null past the last stage, which `bonusProc` uses to detect that every stage is
		// cleared.
		if(n>=stages.size())return null;
		return (Stage)stages.elementAt(n);
	}
	private Stage getNowStage(){
		return getStage(stage);
	}
	
	public Stage addStage(double norma,
		Image body,Image block,Image bonus){
		
		Stage stage = new Stage(app,eraser,norma,width,height);
		stage.create(body,block,bonus);
		stages.addElement(stage);
		return stage;
		
	}
	
	public AnchorChar setAnchorChar(Image img,double pow){
		anc = new AnchorChar(app,img,pow);
		// The old eraser and jammers target the previous anchor, so they are dropped.
		era = null;			//アンカー登録時に消しゴム/ジャマモン登録を抹消する
		jams.clear();
		return anc;
	}

	public EraserChar setEraserChar(Image img,double pow){
		if(anc==null)return null;		//アンカー登録後にしか登録できない
		era = new EraserChar(app,anc,img,pow);
		jams.clear();
		return era;
	}

	public JammerChar addJammerChar(Image img){
		if(era==null)return null;		//消しゴム登録後にしか登録できない
		JammerChar jc = new JammerChar(app,era,img);
		jams.addElement(jc);
		return jc;
	}

	/**
	 * Requires `setAnchorChar` to have been called.
	 */
	public void setAnchorPos(int x,int y){
		anc.setPosition(x,y);
	}

	public boolean run(){
		
		boolean draw = false;

		// Each waiting call uses up one unit of `wait` and returns false.
		if(isWait())return false;
		if(isPause())return false;

		switch(phase){
		case INIT:draw = initProc();break;
		case RESET:draw = resetProc();break;
		case START:draw = startProc();break;
		case MAIN:draw = mainProc();break;
		case CLEAR:draw = clearProc();break;
		case BONUS:draw = bonusProc();break;
		case FAILED:draw = failedProc();break;
		case GAMEOVER:draw = gameoverProc();break;
		}
		
		return draw;
		
	}

	private boolean isWait(){
		if(wait<=0)return false;
		wait--;
		return true;
	}

	public boolean isPause(){
		return pause;
	}

	public void resume(){
		pause = false;
	}

	private Stage selectStage(int stage){
		this.stage = stage;
		Stage s = getNowStage();
		if(s!=null)s.init();
		return s;
	}

	//初期化
	private boolean initProc(){

		//タイトル表示
		selectStage(0);
		drawFilteredStage();
		if(title!=null){
			int x = (width-title.getWidth(app))/2;
			int y = (height-title.getHeight(app))/2;
			gScreen.drawImage(title,x,y,app);
		}
		// Life is refilled only here, so it carries across stages within one game.
		life = maxLife;

		pause = true;
		phase = RESET;

		return true;

	}

	//駒の配置リセット
	private boolean resetProc(){

		// Jammers are spread evenly across the width at one sixth of the height. With 3 jammers
		// and a width of 600, they sit at x = 150, 300 and 450.
		if(anc!=null)anc.setPosition(width/2,height/2);
		if(era!=null)era.setPosition(width/2,height/2);
		for(int j=0;j<jams.size();j++){
			((JammerChar)jams.elementAt(j))
				.setPosition(
					width*(j+1)/(jams.size()+1),
					height/6);
		}
		phase = START;
		// Draws nothing; the next call's START phase draws the stage screen.
		return false;

	}

	//ゲームスタート
	private boolean startProc(){

		drawFilteredStage();
		drawCaption("STAGE "+(stage+1)+"/"+stages.size());
		drawMessage("LIFE "+life);

		pause = true;
		
		phase = MAIN;
		return true;

	}

	//メインループ
	private boolean mainProc(){

		Stage stage = getNowStage();

		//移動計算
		era.move();
		for(int j=0;j<jams.size();j++){
			((JammerChar)jams.elementAt(j)).move();
		}

		//消しゴムがモンモンをかすめたか
		int eraserX = era.getX();
		int eraserY = era.getY();
		boolean erase = false;
		if(stage!=null){
			erase = stage.erase(eraserX,eraserY);
			//モーション計算
			stage.draw(gScreen,false);
		}
		drawChars();

		if(erase){
			phase = CLEAR;
		}else{
			//ジャマモンが消しゴムにくらいついているか
			for(int j=0;j<jams.size();j++){
				// Each hitting jammer costs a life in the same frame. With 2 lives and two hits,
				// the first hit sets FAILED and the second reaches 0 and sets GAMEOVER.
				if(((JammerChar)jams.elementAt(j)).isHit()){
					life--;
					if(life<1)phase = GAMEOVER;
					else phase = FAILED;
				}
			}
		}
		
		return true;

	}

	//ステージクリアー
	private boolean clearProc(){

		drawFilteredStage();
		drawCaption("CLEAR!");
		pause = true;
		phase = BONUS;
		return true;

	}

	//ボーナス処理
	private boolean bonusProc(){

		Stage stage = getNowStage();
		if(stage!=null)stage.drawBonus(gScreen);
		
		pause = true;
		// After the last stage, `selectStage` returns null and play returns to the title;
		// otherwise the next stage starts with the current life.
		if(selectStage(this.stage+1)==null){
			
			//全ステージクリアー
			phase = INIT;
			
		}else{
			
			//次ステージへ
			phase = RESET;
			
		}
		return true;

	}

	private boolean failedProc(){

		drawFilteredStage();
		drawCaption("FAILED");
		pause = true;
		// The stage is not reinitialised, only the characters' positions.
		phase = RESET;

		return true;

	}

	private boolean gameoverProc(){

		drawFilteredStage();
		drawCaption("GAME OVER");
		pause = true;
		phase = INIT;

		return true;

	}

	public void drawFilteredStage(){
		Stage stage = getNowStage();
		if(stage!=null)stage.draw(gScreen,true);
		else System.out.println("stage empty");
	}

	public void drawCaption(String msg){

		gScreen.setFont(new Font("Arial",Font.BOLD,28));
		FontMetrics font = gScreen.getFontMetrics(gScreen.getFont());
		int msglen = font.stringWidth(msg);
		// Centred horizontally, with its baseline at 120, three line heights down; `drawMessage`
		// uses 200.
		gScreen.drawString(msg,
			(width-msglen)/2,lineHeight*3);

	}

	public void drawMessage(String msg){

		gScreen.setFont(new Font("Arial",Font.PLAIN,20));
		FontMetrics font = gScreen.getFontMetrics(gScreen.getFont());
		int msglen = font.stringWidth(msg);
		gScreen.drawString(msg,
			(width-msglen)/2,lineHeight*5);

	}
	
	public void drawChars(){

		// Requires both the anchor and the eraser to be set.
		anc.draw(gScreen);
		era.draw(gScreen);
		for(int j=0;j<jams.size();j++){
			((JammerChar)jams.elementAt(j)).draw(gScreen);
		}

	}

	public void clearScreen(){
		gScreen.clearRect(0,0,width,height);
	}

	public void draw(Graphics g){
		g.drawImage(screen,0,0,app);
	}

}
