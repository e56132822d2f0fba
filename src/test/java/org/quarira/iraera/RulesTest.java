/*
 * Checks game rules on a 64×32 stage: which cells of the block image count as blocks, how erasing
 * counts toward the norma, piece motion, and DownFilter's pixel arithmetic. A plain Applet in an
 * AppletHost supplies the component Stage needs. It is created on first use in a test and disposed
 * after it. Piece motion depends on AbstractChar's static map settings, which every piece shares.
 */
package org.quarira.iraera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.quarira.iraera.AppletHost.picture;

import java.applet.Applet;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.Properties;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * ゲームの規則: ブロックの地図、消しゴムのノルマ、駒の動き、暗くするフィルタ
 */

public class RulesTest{

	static final int W=64,H=32;	//4×2 ブロック

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Applet app;
	private AppletHost host;

	@After
	public void dispose(){
		if(host!=null)host.dispose();
	}

	private Stage stage(double norma,Image block) throws Exception{
		// One host per test, reused when a test builds several stages.
		if(host==null){
			app = new Applet();
			host = new AppletHost(app,folder.getRoot(),new Properties(),W,H);
		}
		Stage s = new Stage(app,new Eraser(app,16,16),norma,W,H);
		// create, createMap and init are called in this order before erasing.
		s.create(picture(W,H,0xff3366cc,0,0,W,H),block,null);
		s.createMap();
		s.init();
		return s;
	}

	@Test
	public void aCellIsABlockWhenAnyPixelIsNotFullyTransparent() throws Exception{
		BufferedImage block = picture(W,H,0xff999999,32,16,16,16);
		// A single pixel with alpha 1 in cell (1,0) makes that cell a block.
		block.setRGB(21,3,0x01000000);
		Stage s = stage(100,block);
		// (40,24) is in cell (2,1), covered by the rectangle at (32,16), so it is erased but the
		// single-pixel block remains and 100 is not reached.
		assertFalse(s.erase(40,24));	//不透明なブロック: 残り一つ
		assertFalse(s.erase(8,8));		//透明: ブロックではない
		assertTrue(s.erase(21,3));		//点一つだけのブロック
	}

	@Test
	public void eraseCountsTowardTheNorma() throws Exception{
		// The full image gives 8 blocks, so the norma of 25 needs 2 distinct ones.
		Stage s = stage(25,picture(W,H,0xff999999,0,0,W,H));
		assertFalse(s.erase(8,8));		//1/8
		assertFalse(s.erase(9,9));		//同じブロックは数えない
		assertTrue(s.erase(24,8));		//2/8 = 25%

		//ブロックが無ければ全部消したのと同じ
		assertTrue(stage(100,picture(W,H,0,0,0,W,H)).erase(8,8));

		//地図の外は消さない(右にはみ出しても次の行にならない)
		s = stage(100,picture(W,H,0xff999999,0,16,16,16));
		// x=72 is column 4; wrapping would give flat index 4, which is cell (0,1) holding the only
		// block, so false shows there is no wrap.
		assertFalse(s.erase(W+8,8));
		assertFalse(s.erase(-100,-100));
		assertTrue(s.erase(8,24));
	}

	@Test
	public void piecesArePulledBounceOffWallsAndHit(){
		// Static settings shared by every piece, so they must be set before any piece moves.
		AbstractChar.setMap(1.0,100,100,0.5);

		//引力: アンカーの方へ
		AnchorChar anc = new AnchorChar(null,null,2.0);
		anc.setPosition(80,50);
		EraserChar era = new EraserChar(null,anc,null,0.5);
		era.setPosition(20,50);
		era.move();
		era.move();
		assertTrue(era.getX()>20);
		assertEquals(50,era.getY());

		//壁: 向きを返し、跳ね返り係数で弱める
		AnchorChar still = new AnchorChar(null,null,0.0);
		still.setPosition(50,50);
		EraserChar wall = new EraserChar(null,still,null);
		wall.setPosition(2,98);
		wall.vx = -4;
		wall.vy = 4;
		wall.move();
		assertEquals(1.0,wall.vx,1e-9);
		assertEquals(-1.0,wall.vy,1e-9);

		//当たり: ジャマモンの画像の半分より近いとき
		era.setPosition(50,50);
		JammerChar near = new JammerChar(null,era,picture(8,8,0xff00cc00,0,0,8,8));
		// Offsets of 3 px on each axis, inside half of the 8-px picture, so it hits.
		near.setPosition(53,47);
		near.move();
		assertTrue(near.isHit());
		JammerChar far = new JammerChar(null,era,picture(8,8,0xff00cc00,0,0,8,8));
		far.setPosition(60,50);
		far.move();
		assertFalse(far.isHit());
		// The far jammer is 10 px to the right and moves left toward the eraser.
		assertTrue(far.vx<0);
	}

	@Test
	public void downFilterDarkensAndKeepsAlpha(){
		// Worked value: 0x80ff8040 gives 0x807f4020; the 0x7f7f7f mask clears the bits shifted in
		// from the next channel up.
		int rgb = new DownFilter().filterRGB(0,0,0x80ff8040);
		assertEquals(0x80,rgb>>>24);
		assertTrue(((rgb>>16)&0xff)<0xff&&((rgb>>8)&0xff)<0x80&&(rgb&0xff)<0x40);
	}

}
