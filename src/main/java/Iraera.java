/*
 * Loads the game's images and settings from applet parameters, then drives a Game on its own
 * thread. Images go into `resource` in a fixed order: anchor, eraser, jammer and title first, then
 * for each stage its body images followed by its block and bonus images. Each image is also
 * registered with the MediaTracker. The thread steps `phase` every 30 ms: it draws a loading
 * caption, polls the tracker until loading ends, builds the characters and stages, then hands each
 * step to `Game.run` and repaints when that reports a change. A mouse press either resumes a
 * paused game or moves the anchor.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Vector;

import org.quarira.iraera.Game;
import org.quarira.iraera.Stage;

public class Iraera extends Applet implements MouseListener,Runnable{

	/**
	 * Each `newImage` call with a filename passes this ID and then increments it, so every tracked
	 * image has its own ID.
	 */
	private int id;				//イメージID(自動インクリメント)
	private MediaTracker tracker;	//読込み進捗

	private FlowLayout layout;
	private int wid;
	private int hig;
	private Color bgcolor;		//バックグランドカラー
	private Color fgcolor;		//フォアグラウンドカラー

	private int stageCount;		//パラメータで指定したステージ数

	private volatile Thread gameThread;	//スレッド

	private Game game;	//ゲーム

	private int phase;
	private final int GAME_INIT=0;
	private final int GAME_WAIT=1;
	private final int GAME_LOOP=10;
	private final int GAME_QUIT=99;

	/**
	 * Holds images in load order, including null entries for missing filenames, so that positions
	 * stay aligned with the `IMG_*` constants and `stageres`.
	 */
	private Vector resource;	//リソース
	private final int IMG_ANCHOR = 0;		//アンカー
	private final int IMG_ERASER = 1;		//消しゴム
	private final int IMG_JAMMER = 2;		//ジャマモンス
	private final int IMG_TITLE = 3;		//タイトル
	private final int IMG_STAGES=4;			//ステージ画像の先頭

	/**
	 * Resource index where each stage's images begin. For example, with one stage whose body
	 * parameter is "a.gif+b.gif", `stageres[0]` is 4, the body images sit at 4 and 5, the block at
	 * 6 and the bonus at 7.
	 */
	int[] stageres;		//ステージリソース
	int[] stagebody;	//ステージ本体画像の枚数
	/**
	 * Part numbers for `getStageResource`: 0 gives the first body image, 1 the block and 2 the
	 * bonus.
	 */
	private final int STAGE_BODY=0;
	private final int STAGE_BLOCK=1;
	private final int STAGE_BONUS=2;

	public void init(){

		wid = getSize().width;
		hig = getSize().height;

		layout = new FlowLayout(FlowLayout.LEFT,0,0);
		setLayout(layout);

		bgcolor = getParameterColor("bgcolor",Color.black);
		fgcolor = getParameterColor("fgcolor",Color.white);
		setBackground(bgcolor);
		setForeground(fgcolor);

		id = 0;
		tracker = new MediaTracker(this);

		resource = new Vector();

		//共通パラメータ取得
		newImage("anchor.gif");
		newImage("eraser.gif");
		newImage("jammer.gif");
		String title = getParameter("title");
		if(title==null)title="title.gif";
		Image img = newImage(title);
		// Life is clamped to 1..10 and zoom to 0.01..2 before Game is built; the title image may
		// still be loading at that point.
		int lif = getParameterInt("life",5);
		if(lif<1)lif=1;
		else if(lif>10)lif=10;
		double zoom = getParameterDouble("zoom",0.5);
		if(zoom<0.01)zoom=0.01;
		else if(zoom>2)zoom=2;
		game = new Game(this, img,lif,wid,hig,zoom);

		//ステージの個数(1−9)
		stageCount = getParameterInt("stage",1);
		if(stageCount<1)stageCount=1;
		else if(stageCount>9)stageCount=9;

		stageres = new int[stageCount];
		stagebody = new int[stageCount];
		//個別ステージデータ取得
		for(int stagei=1;stagei<=9;stagei++){

			if(stagei>stageCount)break;

			//モンモンモーションファイル
			stageres[stagei-1] = resource.size();
			String bodyfile = getParameter("body"+stagei);
			stagebody[stagei-1] = 0;

			int pos;
			// Splits the value on '+', one image per segment, and adds the remainder after the
			// loop. So "a+b" gives two body images and a value with no '+' gives one.
			while((pos=bodyfile.indexOf('+'))>-1){
				newImage(bodyfile.substring(0,pos));
				stagebody[stagei-1]++;
				bodyfile = bodyfile.substring(pos+1);
			}
			newImage(bodyfile);
			stagebody[stagei-1]++;

			//封印ファイル/ボーナスファイル
			newImage(getParameter("block"+stagei));
			newImage(getParameter("bonus"+stagei));

		}

		phase = GAME_INIT;

		addMouseListener(this);

	}

	//ゲーム画像取得
	private Image getGameResource(int index){
		return (Image)resource.elementAt(index);
	}

	//ステージ画像取得(body)
	private Image getStageBody(int stage,int imgno){
		return getGameResource(stageres[stage-1]+imgno);
	}
	//ステージ画像取得(block/bonus)
	private Image getStageResource(int stage,int part){
		int index = stageres[stage-1];
		// For part > 0 the index skips past the body images. For example, with start 4, two body
		// images and part 2, the index is 4+2+2-1 = 7.
		if(part>0)index+=stagebody[stage-1]+part-1;
		return getGameResource(index);
	}

	//パラメータ取得(double)
	private double getParameterDouble(String pname,double def){

		// A missing parameter returns the default; a parse failure also keeps it, because `def` is
		// only overwritten on success.
		String param = getParameter(pname);
		if(param==null)return def;

		try{
			def = Double.parseDouble(param);
		}catch(NumberFormatException e){
		}

		return def;

	}

	//パラメータ取得(int)
	private int getParameterInt(String pname,int def){

		String param = getParameter(pname);
		if(param==null)return def;

		try{
			def = Integer.parseInt(param);
		}catch(NumberFormatException e){
		}

		return def;

	}

	//パラメータ取得(Color)
	private Color getParameterColor(String pname,Color def){

		String param = getParameter(pname);
		if(param==null)return def;

		try{
			// `Color.decode` accepts forms such as "#FF0000" or "0xFF0000"; anything else leaves
			// the default.
			def = Color.decode(param);
		}catch(NumberFormatException e){
		}

		return def;

	}

	public void start(){
		// Only one thread is created; `stop` clears the field and the next `start` creates a new
		// one, with `phase` carried over.
		if(gameThread==null){
			gameThread = new Thread(this);
			gameThread.start();
		}
	}

	public void stop(){
		gameThread = null;
	}

	public void run(){

		boolean loop;
		// The loop ends on GAME_QUIT, or when `stop` has replaced the thread reference, since the
		// identity check then fails.
		while(phase!=GAME_QUIT && game!=null && gameThread==Thread.currentThread()){
			loop = false;
			switch(phase){
			case GAME_INIT:loop=gameInit();break;
			case GAME_WAIT:loop=gameWait();break;
			case GAME_LOOP:loop=gameLoop();break;
			}
			// Repaints only when the step reports that the offscreen screen changed.
			if(loop)repaint();

			try{
				Thread.sleep(30);
			}catch(InterruptedException e){
				break;
			}
		}
	}

	//ゲーム初期化
	private boolean gameInit(){

		game.clearScreen();
		game.drawCaption("Now Loading...");
		phase = GAME_WAIT;

		return true;

	}

	//ゲーム初期化完了待ち
	private boolean gameWait(){

		// `statusAll(true)` also starts loading any images not yet loading, and it ORs all images'
		// statuses. Once no image is loading, COMPLETE is checked first, so the game is built even
		// if some images set ERRORED as well.
		int status = tracker.statusAll(true);
		if((status & MediaTracker.LOADING)==0){	//ロード完了
			if((status&MediaTracker.COMPLETE)!=0){
				createGame();
				phase = GAME_LOOP;
			}else if((status&MediaTracker.ERRORED)!=0){
				System.out.println("Errored");
				phase = GAME_QUIT;
			}else if((status&MediaTracker.ABORTED)!=0){
				System.out.println("Aborted");
				phase = GAME_QUIT;
			}else{
				System.out.println("Unknown status="+status);
				phase = GAME_QUIT;
			}
		}
		// Returns false so that the loading caption stays on screen while polling.
		return false;

	}

	//ゲームメイン
	private boolean gameLoop(){
		return game.run();
	}

	public void mouseClicked(MouseEvent e){
	}
	public void mouseEntered(MouseEvent e){
	}
	public void mouseExited(MouseEvent e){
	}
	public void mousePressed(MouseEvent e){
		// A press during a pause only resumes; the anchor moves only on presses while the game is
		// running.
		if(game!=null){
			if(game.isPause())game.resume();
			else game.setAnchorPos(e.getX(),e.getY());
		}
	}
	public void mouseReleased(MouseEvent e){
	}

	//ゲーム生成
	private void createGame(){

		//アンカーキャラ設定
		double anc = getParameterDouble("anchor",2);
		// Must run before the eraser and jammers, because Game discards them whenever an anchor is
		// set and refuses them without their target. The pull is clamped to 0.1..10.
		if(anc<0.1)anc=0.1;
		else if(anc>10)anc=10;
		game.setAnchorChar(getGameResource(IMG_ANCHOR),anc);

		//消しゴムキャラ設定
		double era = getParameterDouble("eraser",0.5);
		if(era<0.1)era=0.1;
		else if(era>10)era=10;
		game.setEraserChar(getGameResource(IMG_ERASER),era);

		//ジャマモンキャラ設定
		int jammer = getParameterInt("jammer",3);
		// The jammer count is clamped to 1..8, and every jammer shares one image.
		if(jammer<1)jammer=1;
		else if(jammer>8)jammer=8;
		Image jimg = getGameResource(IMG_JAMMER);
		for(int i=0;i<jammer;i++)game.addJammerChar(jimg);

		//ステージ設定
		for(int stagei=1;stagei<=stageCount;stagei++){

			//ノルマ設定
			double norma = getParameterDouble("norma"+stagei,90.0);
			// The norm is clamped to 10..100, with 90 by default.
			if(norma<10)norma=10;
			else if(norma>100)norma=100;

			// Receives the first body image, the block and the bonus; every body image, the first
			// included, is then added in order before the map is created.
			Stage stage = game.addStage(norma,
				getStageResource(stagei,STAGE_BODY),
				getStageResource(stagei,STAGE_BLOCK),
				getStageResource(stagei,STAGE_BONUS));

			for(int obji=0;obji<stagebody[stagei-1];obji++){
				stage.addBody(getStageBody(stagei,obji));
			}

			stage.createMap();

		}

	}

	//イメージ追加し、自動でトラッキング登録する
	private Image newImage(String filename){
		Image img;
		// With no filename, nothing is registered with the tracker, but a null is still stored to
		// keep indices aligned.
		if(filename!=null){
			img = getImage(getCodeBase(),filename);
			tracker.addImage(img,id++);
		}else img = null;
		resource.addElement(img);
		return img;
	}

	/**
	 * Skips the default background clear, since `paint` copies the whole offscreen image.
	 */
	public void update(Graphics g){
		paint(g);
	}

	public void paint(Graphics g){
		if(game!=null)game.draw(g);
	}

}
