/*
 * Hosts an applet for tests, acting as its AppletStub and AppletContext. The applet sits in a
 * Frame that is made displayable but never shown, with parameters served from a Properties and the
 * given folder as code base. The screen is read by calling applet.paint into an off-screen image
 * (screen, pixel). Text rows are compared with a freshly drawn string (caption, message). Static
 * helpers write generated pictures and poll conditions. Use order: constructor, start(), then
 * press/advance/await, and dispose() last.
 */
package org.quarira.iraera;

import static org.junit.Assert.assertTrue;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/**
 * テスト用のアプレットホスト(AppletStub/AppletContext)と、絵を書き画面を読む道具
 */

public class AppletHost implements AppletStub,AppletContext{

	private Applet applet;
	private Frame frame;
	private Properties params;
	private URL codeBase;
	private int width;
	private int height;
	private int fg;		//文字の色(fgcolor)

	//アプレットをフレームに入れ、init()の前に表示可能にする
	public AppletHost(Applet applet,File codeBase,Properties params,int width,int height) throws Exception{
		this.applet = applet;
		this.params = params;
		this.codeBase = codeBase.toURI().toURL();
		this.width = width;
		this.height = height;
		// fgcolor defaults to white; alpha is masked so the value matches pixel() results.
		fg = Color.decode(params.getProperty("fgcolor","#ffffff")).getRGB() & 0xffffff;
		frame = new Frame();
		// With a null layout the bounds set next are kept.
		frame.setLayout(null);
		frame.add(applet);
		applet.setBounds(0,0,width,height);
		// The stub must be set before init(), so getParameter and getCodeBase answer from this
		// host.
		applet.setStub(this);
		// Creates peers without showing the frame, so calls that need a displayable component,
		// such as createImage, work.
		frame.addNotify();
	}

	public void start(){
		applet.init();
		applet.start();
	}

	//ホストが止めるように止め、スレッドが終わるまで待つ
	public void stop(){
		applet.stop();
		// Waits up to 30 s; running() checks every thread in the JVM, not just this applet's.
		await(() -> !running());
	}

	public void dispose(){
		// The game thread is stopped before destroy() and before the frame goes away.
		stop();
		applet.destroy();
		frame.dispose();
	}

	//w×h の透明な絵の (x,y) から cw×ch を argb で塗る
	public static BufferedImage picture(int w,int h,int argb,int x,int y,int cw,int ch){
		BufferedImage img = new BufferedImage(w,h,BufferedImage.TYPE_INT_ARGB);
		// Pixels outside the rectangle stay 0, fully transparent; the rectangle must lie inside
		// w×h.
		for(int iy=y;iy<y+ch;iy++)for(int ix=x;ix<x+cw;ix++)img.setRGB(ix,iy,argb);
		return img;
	}

	public static void write(File dir,String name,BufferedImage img) throws Exception{
		// The format is the text after the last dot, e.g. "body.png" gives "png"; ImageIO.write
		// returns false when no writer exists, failing the test.
		assertTrue(ImageIO.write(img,name.substring(name.lastIndexOf('.')+1),new File(dir,name)));
	}

	//ゲームのスレッド(Iraera.run)が動いているか
	public static boolean running(){
		for(Iterator i=Thread.getAllStackTraces().values().iterator();i.hasNext();){
			StackTraceElement[] st = (StackTraceElement[])i.next();
			for(int j=0;j<st.length;j++){
				// Matches only the class named exactly "Iraera", in the default package.
				if(st[j].getClassName().equals("Iraera")&&st[j].getMethodName().equals("run"))return true;
			}
		}
		return false;
	}

	public static boolean waitFor(BooleanSupplier cond,long millis){
		long end = System.currentTimeMillis()+millis;
		// The condition is checked before the deadline, so a condition already true succeeds at
		// once; polls every 20 ms.
		while(!cond.getAsBoolean()){
			if(System.currentTimeMillis()>end)return false;
			try{
				Thread.sleep(20);
			}catch(InterruptedException e){
				// An interrupt counts as failure, like a timeout.
				return false;
			}
		}
		return true;
	}

	public static void await(BooleanSupplier cond){
		assertTrue("timed out",waitFor(cond,30000));
	}

	public void press(int x,int y){
		// A left-button press at (x,y) with one click and no modifiers, handed to the applet
		// through dispatchEvent.
		applet.dispatchEvent(new MouseEvent(applet,MouseEvent.MOUSE_PRESSED,
			System.currentTimeMillis(),0,x,y,1,false,MouseEvent.BUTTON1));
	}

	//一時停止中の画面をクリックで進める(画面が変わるまで)。画面を描き終えてから呼ぶ
	public void advance(){
		int[] before = screen();
		// Up to 5 clicks at the centre, each followed by up to 5 s of waiting for any screen
		// change, about 25 s at most.
		for(int i=0;i<5;i++){
			press(width/2,height/2);
			if(waitFor(() -> !Arrays.equals(before,screen()),5000))return;
		}
		assertTrue("the screen did not move on",false);
	}

	//アプレットを描いた画面
	public int[] screen(){
		BufferedImage img = new BufferedImage(width,height,BufferedImage.TYPE_INT_RGB);
		Graphics g = img.getGraphics();
		// Shows what paint() draws now into an RGB image; alpha is dropped.
		applet.paint(g);
		g.dispose();
		return img.getRGB(0,0,width,height,null,0,width);
	}

	public int pixel(int x,int y){
		// Row-major index, e.g. (8,8) at width 240 is 8*240+8=1928.
		return screen()[y*width+x] & 0xffffff;
	}

	//Game.drawCaption / Game.drawMessage の行
	public boolean caption(String msg){
		return shows(msg,new Font("Arial",Font.BOLD,28),120);
	}
	public boolean message(String msg){
		return shows(msg,new Font("Arial",Font.PLAIN,20),200);
	}

	//ベースライン y の行の fg の点が、msg を書いた形とちょうど同じか
	private boolean shows(String msg,Font font,int y){
		BufferedImage img = new BufferedImage(width,height,BufferedImage.TYPE_INT_RGB);
		Graphics g = img.getGraphics();
		g.setFont(font);
		g.setColor(Color.white);
		// Draws the reference text in white on black, centred horizontally at baseline y.
		g.drawString(msg,(width-g.getFontMetrics().stringWidth(msg))/2,y);
		g.dispose();
		int[] text = img.getRGB(0,0,width,height,null,0,width);
		int[] s = screen();
		// Checks rows from y minus the font size to y plus half of it, e.g. the caption covers
		// rows 92 to 133. Each pixel must be fg exactly where the reference has any ink.
		for(int i=(y-font.getSize())*width;i<(y+font.getSize()/2)*width;i++){
			if(((s[i]&0xffffff)==fg)!=((text[i]&0xffffff)!=0))return false;
		}
		return true;
	}

	//AppletStub
	public boolean isActive(){
		// Always reports active.
		return true;
	}
	public URL getDocumentBase(){
		// The document base is the same folder as the code base.
		return codeBase;
	}
	public URL getCodeBase(){
		return codeBase;
	}
	public String getParameter(String name){
		// Returns null for a parameter that is not set.
		return params.getProperty(name);
	}
	public AppletContext getAppletContext(){
		return this;
	}
	public void appletResize(int width,int height){
	}

	//AppletContext
	public Image getImage(URL url){
		// Toolkit images load asynchronously, so callers must wait for them.
		return Toolkit.getDefaultToolkit().getImage(url);
	}
	public AudioClip getAudioClip(URL url){
		// No audio support; callers get null.
		return null;
	}
	public Applet getApplet(String name){
		return null;
	}
	public Enumeration getApplets(){
		return null;
	}
	public void showDocument(URL url){
	}
	public void showDocument(URL url,String target){
	}
	public void showStatus(String status){
	}
	public void setStream(String key,InputStream stream){
	}
	public InputStream getStream(String key){
		return null;
	}
	public Iterator getStreamKeys(){
		return null;
	}

}
