/*
 * Runs the Iraera applet inside an AppletHost and checks whole games by reading what it paints.
 * The games use pictures generated into a temporary folder. Each test builds a host, then
 * alternates host.advance() clicks with await() polls on the centre pixel colour or on a caption
 * or message line. The flows covered are stage order, lives lost to jammers, stalling when
 * pictures are missing, stop and start, and the shipped JNLP. The host is disposed after every
 * test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.quarira.iraera.AppletHost.await;
import static org.quarira.iraera.AppletHost.picture;
import static org.quarira.iraera.AppletHost.running;
import static org.quarira.iraera.AppletHost.write;

import java.applet.Applet;
import java.io.File;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.quarira.iraera.AppletHost;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * ホストから動かしたゲームの流れ
 */

public class IraeraTest{

	/**
	 * Screen size given to the host, and the size of every full-screen picture written by start().
	 */
	static final int W=240,H=240;
	/**
	 * RGB colours without alpha, because pixel() masks alpha off; start() ORs 0xff000000 in when
	 * it writes the pictures.
	 */
	static final int BODY=0x3366cc,BONUS=0xff99cc,BLOCK=0x999999,TITLE=0xffff66;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Iraera applet;
	private AppletHost host;

	@After
	public void dispose(){
		// host stays null when start() fails before constructing it.
		if(host!=null)host.dispose();
	}

	//絵のフォルダから "名前=値" のパラメータでアプレットを始める
	private void start(boolean pictures,String... params) throws Exception{
		File dir = folder.getRoot();
		// Without pictures the folder stays empty, which the loading-stall test relies on.
		if(pictures){
			write(dir,"anchor.gif",picture(8,8,0xffff0000,0,0,8,8));
			write(dir,"eraser.gif",picture(8,8,0xffffcc00,0,0,8,8));
			write(dir,"jammer.gif",picture(8,8,0xff00cc00,0,0,8,8));
			write(dir,"title.gif",picture(80,40,0xff000000|TITLE,0,0,80,40));
			write(dir,"body.png",picture(W,H,0xff000000|BODY,0,0,W,H));
			write(dir,"bonus.png",picture(W,H,0xff000000|BONUS,0,0,W,H));
			//ブロックが一つだけの封印: 中央(消しゴムの初期位置)、右上、右下の隅
			write(dir,"centre.png",picture(W,H,0xff000000|BLOCK,112,112,16,16));
			// The press at (184,56) in the tests hits the centre of this block: 176+8=184,
			// 48+8=56.
			write(dir,"cell.png",picture(W,H,0xff000000|BLOCK,176,48,16,16));
			write(dir,"corner.png",picture(W,H,0xff000000|BLOCK,224,224,16,16));
		}
		Properties p = new Properties();
		// Each parameter must be name=value with no further '='; split keeps only the first two
		// parts.
		for(int i=0;i<params.length;i++){
			String[] kv = params[i].split("=");
			p.setProperty(kv[0],kv[1]);
		}
		applet = new Iraera();
		// The host must exist before start(), because it calls init() and then start() on the
		// applet.
		host = new AppletHost(applet,dir,p,W,H);
		host.start();
	}

	private boolean title(){
		// Passes only while the title picture covers the centre pixel with its solid colour.
		return host.pixel(W/2,H/2)==TITLE;
	}

	@Test
	public void playsTheStagesInTurn() throws Exception{
		start(true,"stage=2","eraser=0.1",
			"body1=body.png","block1=cell.png","bonus1=bonus.png",
			"body2=body.png","block2=centre.png","bonus2=bonus.png");
		await(this::title);
		host.advance();
		await(() -> host.caption("STAGE 1/2")&&host.message("LIFE 5"));
		host.advance();
		host.press(184,56);		//アンカーをブロックの上へ
		await(() -> host.caption("CLEAR!"));
		// Compared with a body pixel at (8,8), so the cleared cell must show the body picture.
		assertEquals(host.pixel(8,8),host.pixel(184,56));	//消した所に本体が見える
		host.advance();
		// After each clear the bonus picture fills the screen before the next stage.
		await(() -> host.pixel(8,8)==BONUS);
		host.advance();
		await(() -> host.caption("STAGE 2/2")&&host.message("LIFE 5"));
		host.advance();
		await(() -> host.caption("CLEAR!"));
		host.advance();
		await(() -> host.pixel(8,8)==BONUS);
		host.advance();
		// After the last stage the game returns to the title.
		await(this::title);
	}

	@Test
	public void jammersTakeLivesUntilGameOver() throws Exception{
		// The corner block lies far from the eraser, so a jammer hits before the stage can be
		// cleared.
		start(true,"life=2","jammer=1","body1=body.png","block1=corner.png");
		await(this::title);
		host.advance();
		await(() -> host.message("LIFE 2"));
		host.advance();
		await(() -> host.caption("FAILED"));
		host.advance();
		// Each FAILED costs a life: LIFE 2, FAILED, then LIFE 1, and the next failure gives GAME
		// OVER.
		await(() -> host.caption("STAGE 1/1")&&host.message("LIFE 1"));
		host.advance();
		await(() -> host.caption("GAME OVER"));
		host.advance();
		await(this::title);
		host.advance();
		// A new game from the title starts again with the life parameter, 2.
		await(() -> host.message("LIFE 2"));
	}

	@Test
	public void stopsAtLoadingWhenPicturesAreMissing() throws Exception{
		// The colours use the two notations Color.decode accepts; the caption check matches only
		// pixels in the fgcolor 0x00ff00.
		start(false,"bgcolor=#ff0000","fgcolor=0x00ff00","body1=body.png","block1=cell.png");
		await(() -> host.caption("Now Loading...")&&host.pixel(0,0)==0xff0000);
		// The game thread ends while the loading caption is still on screen.
		await(() -> !running());
		assertTrue(host.caption("Now Loading..."));
	}

	@Test
	public void hostStopHaltsAndStartCarriesOn() throws Exception{
		start(true,"eraser=0.1","body1=body.png","block1=cell.png");
		await(this::title);
		host.advance();
		await(() -> host.message("LIFE 5"));
		host.advance();
		host.press(184,56);
		// Stops right after the press, so the clear has not been shown yet.
		host.stop();
		assertFalse(host.caption("CLEAR!"));
		// Only applet.start() is called, not host.start(), so init() does not run again and the
		// game carries on.
		applet.start();
		await(() -> host.caption("CLEAR!"));
	}

	//同梱のJNLPのパラメータと同梱のフォルダで、タイトル画面まで
	@Test
	public void startsFromTheShippedJnlp() throws Exception{
		// Relative path, so the tests must run from the project root.
		File web = new File("src/main/web");
		Element desc = (Element)DocumentBuilderFactory.newInstance().newDocumentBuilder()
			.parse(new File(web,"iraera.jnlp")).getElementsByTagName("applet-desc").item(0);
		Properties p = new Properties();
		NodeList list = desc.getElementsByTagName("param");
		for(int i=0;i<list.getLength();i++){
			Element e = (Element)list.item(i);
			p.setProperty(e.getAttribute("name"),e.getAttribute("value"));
		}
		int w = Integer.parseInt(desc.getAttribute("width"));
		int h = Integer.parseInt(desc.getAttribute("height"));
		// The applet class named by main-class is loaded by reflection with its no-argument
		// constructor.
		Applet applet = (Applet)Class.forName(desc.getAttribute("main-class")).getDeclaredConstructor().newInstance();
		host = new AppletHost(applet,web,p,w,h);
		host.start();
		// The expected title colour is the top-left pixel of the shipped title.gif, with alpha
		// masked off.
		int title = ImageIO.read(new File(web,"title.gif")).getRGB(0,0) & 0xffffff;
		await(() -> host.pixel(w/2,h/2)==title);
	}

}
